// Stand-in for io.stepfunc.dnp3.ResponseHeader of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** The header of a response fragment. */
public final class ResponseHeader {
    public final ControlField controlField;
    public final ResponseFunction func;
    public final Iin iin;

    public ResponseHeader(ControlField controlField, ResponseFunction func, Iin iin) {
        this.controlField = controlField;
        this.func = func;
        this.iin = iin;
    }
}
