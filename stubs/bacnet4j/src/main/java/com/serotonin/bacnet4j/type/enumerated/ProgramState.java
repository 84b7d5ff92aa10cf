// Stand-in for com.serotonin.bacnet4j.type.enumerated.ProgramState of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet ProgramState enumeration. */
public class ProgramState extends Enumerated {
    public static final ProgramState idle = new ProgramState(0);
    public static final ProgramState loading = new ProgramState(1);
    public static final ProgramState running = new ProgramState(2);
    public static final ProgramState waiting = new ProgramState(3);
    public static final ProgramState halted = new ProgramState(4);
    public static final ProgramState unloading = new ProgramState(5);

    private static final Names<ProgramState> NAMES = new Names<>(ProgramState.class);

    public static ProgramState forId(int id) {
        return NAMES.forId(id, ProgramState::new);
    }

    /** The constant of that name, in any case, or null. */
    public static ProgramState forName(String name) {
        return NAMES.forName(name);
    }

    private ProgramState(int value) {
        super(value);
    }
}
