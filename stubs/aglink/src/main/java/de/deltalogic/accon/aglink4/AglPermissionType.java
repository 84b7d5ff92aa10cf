// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Access a symbol allows. */
public enum AglPermissionType {
    UNDEFINED,
    DISABLED,
    NONE,
    READ,
    WRITE,
    READ_WRITE
}
