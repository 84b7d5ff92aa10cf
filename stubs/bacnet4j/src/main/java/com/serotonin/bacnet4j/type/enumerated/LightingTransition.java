// Stand-in for com.serotonin.bacnet4j.type.enumerated.LightingTransition of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet LightingTransition enumeration. */
public class LightingTransition extends Enumerated {
    /**
     * Unlike BACnet4J's LightingTransition, this stub declares no named constants.
     */
    private static final Names<LightingTransition> NAMES = new Names<>(LightingTransition.class);

    public static LightingTransition forId(int id) {
        return NAMES.forId(id, LightingTransition::new);
    }

    /** The constant of that name, in any case, or null. */
    public static LightingTransition forName(String name) {
        return NAMES.forName(name);
    }

    private LightingTransition(int value) {
        super(value);
    }
}
