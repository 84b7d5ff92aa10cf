// Stand-in for com.serotonin.bacnet4j.type.enumerated.AuthenticationStatus of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet AuthenticationStatus enumeration. */
public class AuthenticationStatus extends Enumerated {
    /**
     * Declares no constants, unlike BACnet4J's class.
     */
    private static final Names<AuthenticationStatus> NAMES = new Names<>(AuthenticationStatus.class);

    public static AuthenticationStatus forId(int id) {
        return NAMES.forId(id, AuthenticationStatus::new);
    }

    /** The constant of that name, in any case, or null. */
    public static AuthenticationStatus forName(String name) {
        return NAMES.forName(name);
    }

    private AuthenticationStatus(int value) {
        super(value);
    }
}
