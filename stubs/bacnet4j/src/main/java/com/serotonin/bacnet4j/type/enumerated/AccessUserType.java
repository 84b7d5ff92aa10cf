// Stand-in for com.serotonin.bacnet4j.type.enumerated.AccessUserType of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet AccessUserType enumeration. */
public class AccessUserType extends Enumerated {
    /**
     * Declares no constants, unlike BACnet4J's class.
     */
    private static final Names<AccessUserType> NAMES = new Names<>(AccessUserType.class);

    public static AccessUserType forId(int id) {
        return NAMES.forId(id, AccessUserType::new);
    }

    /** The constant of that name, in any case, or null. */
    public static AccessUserType forName(String name) {
        return NAMES.forName(name);
    }

    private AccessUserType(int value) {
        super(value);
    }
}
