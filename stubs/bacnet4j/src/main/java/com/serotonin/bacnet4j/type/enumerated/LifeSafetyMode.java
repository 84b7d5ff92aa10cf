// Stand-in for com.serotonin.bacnet4j.type.enumerated.LifeSafetyMode of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet LifeSafetyMode enumeration. */
public class LifeSafetyMode extends Enumerated {
    /**
     * Unlike BACnet4J's LifeSafetyMode, this stub declares no named constants.
     */
    private static final Names<LifeSafetyMode> NAMES = new Names<>(LifeSafetyMode.class);

    public static LifeSafetyMode forId(int id) {
        return NAMES.forId(id, LifeSafetyMode::new);
    }

    /** The constant of that name, in any case, or null. */
    public static LifeSafetyMode forName(String name) {
        return NAMES.forName(name);
    }

    private LifeSafetyMode(int value) {
        super(value);
    }
}
