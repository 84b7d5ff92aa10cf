// Stand-in for com.serotonin.bacnet4j.type.enumerated.SecurityPolicy of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet SecurityPolicy enumeration. */
public class SecurityPolicy extends Enumerated {
    /**
     * No constants are declared in this stub, so forName always gives null and every value prints
     * as Unknown(id), unlike BACnet4J, whose SecurityPolicy declares named constants.
     */
    private static final Names<SecurityPolicy> NAMES = new Names<>(SecurityPolicy.class);

    public static SecurityPolicy forId(int id) {
        return NAMES.forId(id, SecurityPolicy::new);
    }

    /** The constant of that name, in any case, or null. */
    public static SecurityPolicy forName(String name) {
        return NAMES.forName(name);
    }

    private SecurityPolicy(int value) {
        super(value);
    }
}
