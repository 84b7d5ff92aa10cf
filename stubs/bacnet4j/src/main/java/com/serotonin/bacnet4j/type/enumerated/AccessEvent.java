// Stand-in for com.serotonin.bacnet4j.type.enumerated.AccessEvent of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet AccessEvent enumeration. */
public class AccessEvent extends Enumerated {
    /**
     * Declares no constants, unlike BACnet4J's class.
     */
    private static final Names<AccessEvent> NAMES = new Names<>(AccessEvent.class);

    public static AccessEvent forId(int id) {
        return NAMES.forId(id, AccessEvent::new);
    }

    /** The constant of that name, in any case, or null. */
    public static AccessEvent forName(String name) {
        return NAMES.forName(name);
    }

    private AccessEvent(int value) {
        super(value);
    }
}
