// Stand-in for com.serotonin.bacnet4j.type.enumerated.AuthorizationMode of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet AuthorizationMode enumeration. */
public class AuthorizationMode extends Enumerated {
    /**
     * Declares no constants, unlike BACnet4J's class.
     */
    private static final Names<AuthorizationMode> NAMES = new Names<>(AuthorizationMode.class);

    public static AuthorizationMode forId(int id) {
        return NAMES.forId(id, AuthorizationMode::new);
    }

    /** The constant of that name, in any case, or null. */
    public static AuthorizationMode forName(String name) {
        return NAMES.forName(name);
    }

    private AuthorizationMode(int value) {
        super(value);
    }
}
