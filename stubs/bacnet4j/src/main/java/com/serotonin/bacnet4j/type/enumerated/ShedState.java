// Stand-in for com.serotonin.bacnet4j.type.enumerated.ShedState of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet ShedState enumeration. */
public class ShedState extends Enumerated {
    public static final ShedState shedInactive = new ShedState(0);
    public static final ShedState shedRequestPending = new ShedState(1);
    public static final ShedState shedCompliant = new ShedState(2);
    public static final ShedState shedNonCompliant = new ShedState(3);

    private static final Names<ShedState> NAMES = new Names<>(ShedState.class);

    public static ShedState forId(int id) {
        return NAMES.forId(id, ShedState::new);
    }

    /** The constant of that name, in any case, or null. */
    public static ShedState forName(String name) {
        return NAMES.forName(name);
    }

    private ShedState(int value) {
        super(value);
    }
}
