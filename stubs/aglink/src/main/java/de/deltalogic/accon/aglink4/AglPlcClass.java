// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** PLC family of an S7 TCP/IP connection. */
public enum AglPlcClass {
    PLC_300_400,
    PLC_1200_1500
}
