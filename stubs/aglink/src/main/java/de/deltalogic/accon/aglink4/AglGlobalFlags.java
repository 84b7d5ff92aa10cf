// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** Global flags of a TIA connection's parameters. */
public enum AglGlobalFlags {
    SECURE_COMMUNICATION(0x1);

    private final int value;

    AglGlobalFlags(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
