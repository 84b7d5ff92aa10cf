// Stand-in for com.serotonin.bacnet4j.type.enumerated.AuthenticationFactorType of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet AuthenticationFactorType enumeration. */
public class AuthenticationFactorType extends Enumerated {
    /**
     * Declares no constants, unlike BACnet4J's class.
     */
    private static final Names<AuthenticationFactorType> NAMES = new Names<>(AuthenticationFactorType.class);

    public static AuthenticationFactorType forId(int id) {
        return NAMES.forId(id, AuthenticationFactorType::new);
    }

    /** The constant of that name, in any case, or null. */
    public static AuthenticationFactorType forName(String name) {
        return NAMES.forName(name);
    }

    private AuthenticationFactorType(int value) {
        super(value);
    }
}
