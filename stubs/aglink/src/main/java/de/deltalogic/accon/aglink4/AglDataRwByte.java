// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Access to {@code length} bytes from byte {@code offset} of an area (of data block {@code dbNr} for AREA_DATA). */
public class AglDataRwByte extends AglDataRw {

    public final AglBuffer values;
    private final int byteOffset;

    public AglDataRwByte(AglDataArea area, int dbNr, int offset, int length) {
        super(area, dbNr, offset, length);
        this.byteOffset = offset;
        this.values = new AglBuffer(length);
    }

    public int getByteOffset() {
        return byteOffset;
    }
}
