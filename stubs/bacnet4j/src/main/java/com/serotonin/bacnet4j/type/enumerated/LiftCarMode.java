// Stand-in for com.serotonin.bacnet4j.type.enumerated.LiftCarMode of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet LiftCarMode enumeration. */
public class LiftCarMode extends Enumerated {
    /**
     * Unlike BACnet4J's LiftCarMode, this stub declares no named constants.
     */
    private static final Names<LiftCarMode> NAMES = new Names<>(LiftCarMode.class);

    public static LiftCarMode forId(int id) {
        return NAMES.forId(id, LiftCarMode::new);
    }

    /** The constant of that name, in any case, or null. */
    public static LiftCarMode forName(String name) {
        return NAMES.forName(name);
    }

    private LiftCarMode(int value) {
        super(value);
    }
}
