// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Memory area of an absolute access. */
public enum AglDataArea {
    AREA_IN,
    AREA_OUT,
    AREA_FLAG,
    AREA_DATA,
    AREA_COUNTER,
    AREA_TIMER
}
