// Stand-in for com.serotonin.bacnet4j.type.enumerated.LightingInProgress of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet LightingInProgress enumeration. */
public class LightingInProgress extends Enumerated {
    /**
     * Unlike BACnet4J's LightingInProgress, this stub declares no named constants.
     */
    private static final Names<LightingInProgress> NAMES = new Names<>(LightingInProgress.class);

    public static LightingInProgress forId(int id) {
        return NAMES.forId(id, LightingInProgress::new);
    }

    /** The constant of that name, in any case, or null. */
    public static LightingInProgress forName(String name) {
        return NAMES.forName(name);
    }

    private LightingInProgress(int value) {
        super(value);
    }
}
