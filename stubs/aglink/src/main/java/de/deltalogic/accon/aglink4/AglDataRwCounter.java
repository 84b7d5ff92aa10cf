// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Access to {@code count} counters (one BCD word each) from counter number {@code startNr}. */
public class AglDataRwCounter extends AglDataRw {

    public final AglBuffer values;
    private final int startNr;

    public AglDataRwCounter(int startNr, int count) {
        super(AglDataArea.AREA_COUNTER, 0, startNr, count);
        this.startNr = startNr;
        this.values = new AglBuffer(count * 2);
    }

    public int getStartNr() {
        return startNr;
    }
}
