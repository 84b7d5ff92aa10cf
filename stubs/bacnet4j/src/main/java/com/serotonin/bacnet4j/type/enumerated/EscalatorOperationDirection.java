// Stand-in for com.serotonin.bacnet4j.type.enumerated.EscalatorOperationDirection of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet EscalatorOperationDirection enumeration. */
public class EscalatorOperationDirection extends Enumerated {
    /**
     * Unlike BACnet4J's EscalatorOperationDirection, this stub declares no named constants.
     */
    private static final Names<EscalatorOperationDirection> NAMES = new Names<>(EscalatorOperationDirection.class);

    public static EscalatorOperationDirection forId(int id) {
        return NAMES.forId(id, EscalatorOperationDirection::new);
    }

    /** The constant of that name, in any case, or null. */
    public static EscalatorOperationDirection forName(String name) {
        return NAMES.forName(name);
    }

    private EscalatorOperationDirection(int value) {
        super(value);
    }
}
