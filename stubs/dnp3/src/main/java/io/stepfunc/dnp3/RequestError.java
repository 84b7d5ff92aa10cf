// Stand-in for io.stepfunc.dnp3.RequestError of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** Why a request of a master channel failed. */
public enum RequestError {
    NO_CONNECTION,
    NO_SUCH_ASSOCIATION,
    SHUTDOWN
}
