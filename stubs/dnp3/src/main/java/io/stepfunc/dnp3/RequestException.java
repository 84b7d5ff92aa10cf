// Stand-in for io.stepfunc.dnp3.RequestException of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** Completes a request of a master channel that failed. */
public final class RequestException extends RuntimeException {
    public final RequestError error;

    public RequestException(RequestError error) {
        super(error.name());
        this.error = error;
    }
}
