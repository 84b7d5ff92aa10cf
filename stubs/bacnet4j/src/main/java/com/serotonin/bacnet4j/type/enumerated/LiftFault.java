// Stand-in for com.serotonin.bacnet4j.type.enumerated.LiftFault of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet LiftFault enumeration. */
public class LiftFault extends Enumerated {
    /**
     * Unlike BACnet4J's LiftFault, this stub declares no named constants.
     */
    private static final Names<LiftFault> NAMES = new Names<>(LiftFault.class);

    public static LiftFault forId(int id) {
        return NAMES.forId(id, LiftFault::new);
    }

    /** The constant of that name, in any case, or null. */
    public static LiftFault forName(String name) {
        return NAMES.forName(name);
    }

    private LiftFault(int value) {
        super(value);
    }
}
