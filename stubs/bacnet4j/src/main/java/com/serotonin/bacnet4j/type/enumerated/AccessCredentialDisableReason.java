// Stand-in for com.serotonin.bacnet4j.type.enumerated.AccessCredentialDisableReason of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet AccessCredentialDisableReason enumeration. */
public class AccessCredentialDisableReason extends Enumerated {
    /**
     * Declares no constants, unlike BACnet4J's class.
     */
    private static final Names<AccessCredentialDisableReason> NAMES = new Names<>(AccessCredentialDisableReason.class);

    public static AccessCredentialDisableReason forId(int id) {
        return NAMES.forId(id, AccessCredentialDisableReason::new);
    }

    /** The constant of that name, in any case, or null. */
    public static AccessCredentialDisableReason forName(String name) {
        return NAMES.forName(name);
    }

    private AccessCredentialDisableReason(int value) {
        super(value);
    }
}
