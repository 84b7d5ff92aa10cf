// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** The bounds of one dimension of an array symbol, both inclusive. */
public class AglSymbolicGetArrayDimensionResult {
    public int Lower;
    public int Upper;
}
