// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Encoding of a symbol's value in an access buffer. */
public enum AglValueType {
    UNDEFINED,
    UINT8,
    UINT16,
    UINT32,
    UINT64,
    INT8,
    INT16,
    INT32,
    INT64,
    FLOAT32,
    FLOAT64,
    CHAR8,
    CHAR16,
    CHAR32,
    STRING8,
    STRING16,
    STRING32,
    SYSTEM_SPECIFIC
}
