// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Connection type announced to a TIA PLC. */
public enum AglConnTypeEx {
    CT_HMI
}
