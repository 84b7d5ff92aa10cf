// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** An 8-bit string the library returns: its bytes and its length in characters. */
public class AglString8Result {
    public byte[] StringBuffer;
    public int CharCount;
}
