// Stand-in for io.stepfunc.dnp3.TimeQuality of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

public enum TimeQuality {
    SYNCHRONIZED_TIME,
    UNSYNCHRONIZED_TIME,
    INVALID_TIME
}
