// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** S7 data type of a symbol. */
public enum AglSystemType {
    S7_Bool,
    S7_LWord,
    S7_ULInt,
    S7_S5Time,
    S7_Counter,
    S7_Date_And_Time,
    S7_DTL,
    S7_LDT,
    S7_LTOD,
    S7_Array,
    S7_UDT_Group
}
