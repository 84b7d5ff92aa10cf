// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Out parameter for the sub-error of a mixed symbolic read or write. */
public class AglSError {
    public AglErrorCodes Value = AglErrorCodes.AGL40_SUCCESS;
}
