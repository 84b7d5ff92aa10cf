// Stand-in for com.serotonin.bacnet4j.type.enumerated.LiftCarDirection of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet LiftCarDirection enumeration. */
public class LiftCarDirection extends Enumerated {
    /**
     * Unlike BACnet4J's LiftCarDirection, this stub declares no named constants.
     */
    private static final Names<LiftCarDirection> NAMES = new Names<>(LiftCarDirection.class);

    public static LiftCarDirection forId(int id) {
        return NAMES.forId(id, LiftCarDirection::new);
    }

    /** The constant of that name, in any case, or null. */
    public static LiftCarDirection forName(String name) {
        return NAMES.forName(name);
    }

    private LiftCarDirection(int value) {
        super(value);
    }
}
