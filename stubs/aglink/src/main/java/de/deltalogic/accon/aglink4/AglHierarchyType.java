// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Place of a symbol in the symbol tree. */
public enum AglHierarchyType {
    ITEM,
    STRUCTURE,
    ARRAY
}
