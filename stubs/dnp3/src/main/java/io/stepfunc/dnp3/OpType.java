// Stand-in for io.stepfunc.dnp3.OpType of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

public enum OpType {
    NUL,
    PULSE_ON,
    PULSE_OFF,
    LATCH_ON,
    LATCH_OFF
}
