// Stand-in for io.stepfunc.dnp3.TaskError of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

public enum TaskError {
    TOO_MANY_REQUESTS,
    BAD_RESPONSE,
    RESPONSE_TIMEOUT,
    WRITE_ERROR,
    NO_CONNECTION,
    SHUTDOWN,
    ASSOCIATION_REMOVED,
    NO_SUCH_ASSOCIATION
}
