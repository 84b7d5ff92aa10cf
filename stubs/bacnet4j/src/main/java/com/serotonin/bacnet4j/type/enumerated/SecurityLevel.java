// Stand-in for com.serotonin.bacnet4j.type.enumerated.SecurityLevel of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet SecurityLevel enumeration. */
public class SecurityLevel extends Enumerated {
    public static final SecurityLevel incapable = new SecurityLevel(0);
    public static final SecurityLevel plain = new SecurityLevel(1);
    public static final SecurityLevel signed = new SecurityLevel(2);
    public static final SecurityLevel encrypted = new SecurityLevel(3);
    public static final SecurityLevel signedEndToEnd = new SecurityLevel(4);
    public static final SecurityLevel encryptedEndToEnd = new SecurityLevel(5);

    private static final Names<SecurityLevel> NAMES = new Names<>(SecurityLevel.class);

    public static SecurityLevel forId(int id) {
        return NAMES.forId(id, SecurityLevel::new);
    }

    /** The constant of that name, in any case, or null. */
    public static SecurityLevel forName(String name) {
        return NAMES.forName(name);
    }

    private SecurityLevel(int value) {
        super(value);
    }
}
