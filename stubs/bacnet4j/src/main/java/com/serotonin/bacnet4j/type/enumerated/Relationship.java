// Stand-in for com.serotonin.bacnet4j.type.enumerated.Relationship of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet Relationship enumeration. */
public class Relationship extends Enumerated {
    /**
     * No constants are declared in this stub, so forName always gives null and every value prints
     * as Unknown(id), unlike BACnet4J, whose Relationship declares named constants.
     */
    private static final Names<Relationship> NAMES = new Names<>(Relationship.class);

    public static Relationship forId(int id) {
        return NAMES.forId(id, Relationship::new);
    }

    /** The constant of that name, in any case, or null. */
    public static Relationship forName(String name) {
        return NAMES.forName(name);
    }

    private Relationship(int value) {
        super(value);
    }
}
