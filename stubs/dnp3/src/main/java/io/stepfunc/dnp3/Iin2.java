// Stand-in for io.stepfunc.dnp3.Iin2 of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** The second byte of the internal indications of a response. */
public final class Iin2 {
    public final boolean noFuncCodeSupport;
    public final boolean objectUnknown;
    public final boolean parameterError;

    public Iin2(boolean noFuncCodeSupport, boolean objectUnknown, boolean parameterError) {
        this.noFuncCodeSupport = noFuncCodeSupport;
        this.objectUnknown = objectUnknown;
        this.parameterError = parameterError;
    }
}
