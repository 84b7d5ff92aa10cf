// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Access to bit {@code bitNr} of byte {@code offset} of an area. */
public class AglDataRwBit extends AglDataRw {

    private boolean value;

    public AglDataRwBit(AglDataArea area, int dbNr, int offset, int bitNr) {
        super(area, dbNr, offset, 1);
        if (bitNr < 0 || bitNr > 7) {
            throw new IllegalArgumentException("bit number out of range: " + bitNr);
        }
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
