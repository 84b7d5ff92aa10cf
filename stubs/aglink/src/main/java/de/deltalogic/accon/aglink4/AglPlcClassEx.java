// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** PLC family of a TIA connection. */
public enum AglPlcClassEx {
    PLCEx_AUTO_TIA
}
