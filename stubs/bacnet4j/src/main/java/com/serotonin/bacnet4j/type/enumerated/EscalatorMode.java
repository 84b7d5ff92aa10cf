// Stand-in for com.serotonin.bacnet4j.type.enumerated.EscalatorMode of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet EscalatorMode enumeration. */
public class EscalatorMode extends Enumerated {
    /**
     * Unlike BACnet4J's EscalatorMode, this stub declares no named constants.
     */
    private static final Names<EscalatorMode> NAMES = new Names<>(EscalatorMode.class);

    public static EscalatorMode forId(int id) {
        return NAMES.forId(id, EscalatorMode::new);
    }

    /** The constant of that name, in any case, or null. */
    public static EscalatorMode forName(String name) {
        return NAMES.forName(name);
    }

    private EscalatorMode(int value) {
        super(value);
    }
}
