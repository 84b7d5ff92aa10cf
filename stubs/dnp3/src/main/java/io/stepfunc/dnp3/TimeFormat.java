// Stand-in for io.stepfunc.dnp3.TimeFormat of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

public enum TimeFormat {
    NONE,
    RFC_3339,
    SYSTEM
}
