// Stand-in for io.stepfunc.dnp3.ControlCode of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** The control code of a control relay output block: trip/close code, clear bit and operation. */
public final class ControlCode {
    public final TripCloseCode tcc;
    public final boolean clear;
    public final OpType opType;

    public ControlCode(TripCloseCode tcc, boolean clear, OpType opType) {
        this.tcc = tcc;
        this.clear = clear;
        this.opType = opType;
    }

    public static ControlCode fromTccAndOpType(TripCloseCode tcc, OpType opType) {
        return new ControlCode(tcc, false, opType);
    }

    @Override
    public String toString() {
        return "ControlCode(tcc=" + tcc + ", clear=" + clear + ", opType=" + opType + ")";
    }
}
