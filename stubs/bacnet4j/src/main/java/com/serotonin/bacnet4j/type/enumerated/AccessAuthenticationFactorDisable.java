// Stand-in for com.serotonin.bacnet4j.type.enumerated.AccessAuthenticationFactorDisable of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet AccessAuthenticationFactorDisable enumeration. */
public class AccessAuthenticationFactorDisable extends Enumerated {
    /**
     * Declares no constants, unlike BACnet4J's class.
     */
    private static final Names<AccessAuthenticationFactorDisable> NAMES = new Names<>(AccessAuthenticationFactorDisable.class);

    public static AccessAuthenticationFactorDisable forId(int id) {
        return NAMES.forId(id, AccessAuthenticationFactorDisable::new);
    }

    /** The constant of that name, in any case, or null. */
    public static AccessAuthenticationFactorDisable forName(String name) {
        return NAMES.forName(name);
    }

    private AccessAuthenticationFactorDisable(int value) {
        super(value);
    }
}
