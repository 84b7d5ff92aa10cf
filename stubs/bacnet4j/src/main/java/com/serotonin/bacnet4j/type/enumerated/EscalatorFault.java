// Stand-in for com.serotonin.bacnet4j.type.enumerated.EscalatorFault of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet EscalatorFault enumeration. */
public class EscalatorFault extends Enumerated {
    /**
     * Unlike BACnet4J's EscalatorFault, this stub declares no named constants.
     */
    private static final Names<EscalatorFault> NAMES = new Names<>(EscalatorFault.class);

    public static EscalatorFault forId(int id) {
        return NAMES.forId(id, EscalatorFault::new);
    }

    /** The constant of that name, in any case, or null. */
    public static EscalatorFault forName(String name) {
        return NAMES.forName(name);
    }

    private EscalatorFault(int value) {
        super(value);
    }
}
