// Stand-in for com.serotonin.bacnet4j.type.enumerated.LiftGroupMode of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet LiftGroupMode enumeration. */
public class LiftGroupMode extends Enumerated {
    /**
     * Unlike BACnet4J's LiftGroupMode, this stub declares no named constants.
     */
    private static final Names<LiftGroupMode> NAMES = new Names<>(LiftGroupMode.class);

    public static LiftGroupMode forId(int id) {
        return NAMES.forId(id, LiftGroupMode::new);
    }

    /** The constant of that name, in any case, or null. */
    public static LiftGroupMode forName(String name) {
        return NAMES.forName(name);
    }

    private LiftGroupMode(int value) {
        super(value);
    }
}
