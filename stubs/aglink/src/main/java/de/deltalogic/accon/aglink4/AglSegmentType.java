// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Kind of the last segment of a symbol's path: a field name or an array index. */
public enum AglSegmentType {
    FIELD,
    INDEX
}
