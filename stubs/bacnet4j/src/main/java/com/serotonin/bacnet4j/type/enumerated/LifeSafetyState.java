// Stand-in for com.serotonin.bacnet4j.type.enumerated.LifeSafetyState of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet LifeSafetyState enumeration. */
public class LifeSafetyState extends Enumerated {
    /**
     * Unlike BACnet4J's LifeSafetyState, this stub declares no named constants.
     */
    private static final Names<LifeSafetyState> NAMES = new Names<>(LifeSafetyState.class);

    public static LifeSafetyState forId(int id) {
        return NAMES.forId(id, LifeSafetyState::new);
    }

    /** The constant of that name, in any case, or null. */
    public static LifeSafetyState forName(String name) {
        return NAMES.forName(name);
    }

    private LifeSafetyState(int value) {
        super(value);
    }
}
