// Stand-in for io.stepfunc.dnp3.Iin of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

/** The internal indications of a response. */
public final class Iin {
    public final Iin2 iin2;

    public Iin(Iin2 iin2) {
        this.iin2 = iin2;
    }
}
