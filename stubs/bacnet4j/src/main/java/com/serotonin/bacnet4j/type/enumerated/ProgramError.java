// Stand-in for com.serotonin.bacnet4j.type.enumerated.ProgramError of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet ProgramError enumeration. */
public class ProgramError extends Enumerated {
    public static final ProgramError normal = new ProgramError(0);
    public static final ProgramError loadFailed = new ProgramError(1);
    public static final ProgramError internal = new ProgramError(2);
    public static final ProgramError program = new ProgramError(3);
    public static final ProgramError other = new ProgramError(4);

    private static final Names<ProgramError> NAMES = new Names<>(ProgramError.class);

    public static ProgramError forId(int id) {
        return NAMES.forId(id, ProgramError::new);
    }

    /** The constant of that name, in any case, or null. */
    public static ProgramError forName(String name) {
        return NAMES.forName(name);
    }

    /**
     * Unlike BACnet4J, this stub has no constructor that decodes a ByteQueue.
     */
    private ProgramError(int value) {
        super(value);
    }
}
