// Stand-in for io.stepfunc.dnp3.PhysDecodeLevel of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

public enum PhysDecodeLevel {
    NOTHING,
    LENGTH,
    DATA
}
