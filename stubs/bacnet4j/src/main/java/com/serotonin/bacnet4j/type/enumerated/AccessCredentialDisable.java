// Stand-in for com.serotonin.bacnet4j.type.enumerated.AccessCredentialDisable of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet AccessCredentialDisable enumeration. */
public class AccessCredentialDisable extends Enumerated {
    /**
     * Declares no constants, unlike BACnet4J's class.
     */
    private static final Names<AccessCredentialDisable> NAMES = new Names<>(AccessCredentialDisable.class);

    public static AccessCredentialDisable forId(int id) {
        return NAMES.forId(id, AccessCredentialDisable::new);
    }

    /** The constant of that name, in any case, or null. */
    public static AccessCredentialDisable forName(String name) {
        return NAMES.forName(name);
    }

    private AccessCredentialDisable(int value) {
        super(value);
    }
}
