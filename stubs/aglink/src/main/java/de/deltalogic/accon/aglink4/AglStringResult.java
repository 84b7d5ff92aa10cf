// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** A string the library returns: the text and its length in characters. */
public class AglStringResult {
    public String StringBuffer;
    public int CharCount;
}
