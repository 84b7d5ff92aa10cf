// Stand-in for io.stepfunc.dnp3.ControlField of the Step Function I/O DNP3 library (no registry serves it).
package io.stepfunc.dnp3;

import org.joou.UByte;

/** The application control field of a response fragment. */
public final class ControlField {
    public final boolean fir;
    public final boolean fin;
    public final boolean con;
    public final boolean uns;
    public final UByte seq;

    public ControlField(boolean fir, boolean fin, boolean con, boolean uns, UByte seq) {
        this.fir = fir;
        this.fin = fin;
        this.con = con;
        this.uns = uns;
        this.seq = seq;
    }
}
