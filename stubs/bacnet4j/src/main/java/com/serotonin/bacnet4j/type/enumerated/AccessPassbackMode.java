// Stand-in for com.serotonin.bacnet4j.type.enumerated.AccessPassbackMode of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet AccessPassbackMode enumeration. */
public class AccessPassbackMode extends Enumerated {
    /**
     * Declares no constants, unlike BACnet4J's class.
     */
    private static final Names<AccessPassbackMode> NAMES = new Names<>(AccessPassbackMode.class);

    public static AccessPassbackMode forId(int id) {
        return NAMES.forId(id, AccessPassbackMode::new);
    }

    /** The constant of that name, in any case, or null. */
    public static AccessPassbackMode forName(String name) {
        return NAMES.forName(name);
    }

    private AccessPassbackMode(int value) {
        super(value);
    }
}
