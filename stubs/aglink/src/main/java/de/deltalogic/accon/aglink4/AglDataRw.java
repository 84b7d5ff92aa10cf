// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** One absolute access of a mixed read or write: an area, a start and a count, and its result. */
public abstract class AglDataRw {

    private final AglDataArea area;
    private final int dbNr;
    private final int offset;
    private final int count;
    /**
     * Always success in this stub; the library sets each access's own result after a mixed read or
     * write.
     */
    private final AglErrorCodes error = AglErrorCodes.AGL40_SUCCESS;

    AglDataRw(AglDataArea area, int dbNr, int offset, int count) {
        this.area = area;
        this.dbNr = dbNr;
        this.offset = offset;
        this.count = count;
    }

    /** The result of this access in the last mixed read or write. */
    public AglErrorCodes getError() {
        return error;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + area + (area == AglDataArea.AREA_DATA ? " DB" + dbNr : "")
            + " " + offset + " x" + count + "]";
    }
}
