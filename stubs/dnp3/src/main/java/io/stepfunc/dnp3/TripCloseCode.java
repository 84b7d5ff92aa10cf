// Stand-in for io.stepfunc.dnp3.TripCloseCode of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

public enum TripCloseCode {
    NUL,
    CLOSE,
    TRIP,
    RESERVED
}
