// Stand-in for io.stepfunc.dnp3.ReadType of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

public enum ReadType {
    STARTUP_INTEGRITY,
    UNSOLICITED,
    SINGLE_POLL,
    PERIODIC_POLL
}
