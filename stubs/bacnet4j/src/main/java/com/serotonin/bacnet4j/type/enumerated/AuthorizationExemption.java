// Stand-in for com.serotonin.bacnet4j.type.enumerated.AuthorizationExemption of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet AuthorizationExemption enumeration. */
public class AuthorizationExemption extends Enumerated {
    /**
     * Declares no constants, unlike BACnet4J's class.
     */
    private static final Names<AuthorizationExemption> NAMES = new Names<>(AuthorizationExemption.class);

    public static AuthorizationExemption forId(int id) {
        return NAMES.forId(id, AuthorizationExemption::new);
    }

    /** The constant of that name, in any case, or null. */
    public static AuthorizationExemption forName(String name) {
        return NAMES.forName(name);
    }

    private AuthorizationExemption(int value) {
        super(value);
    }
}
