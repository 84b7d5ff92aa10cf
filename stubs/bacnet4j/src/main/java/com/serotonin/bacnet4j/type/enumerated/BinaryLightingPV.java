// Stand-in for com.serotonin.bacnet4j.type.enumerated.BinaryLightingPV of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet BinaryLightingPV enumeration. */
public class BinaryLightingPV extends Enumerated {
    /**
     * Declares no constants, unlike BACnet4J's class.
     */
    private static final Names<BinaryLightingPV> NAMES = new Names<>(BinaryLightingPV.class);

    public static BinaryLightingPV forId(int id) {
        return NAMES.forId(id, BinaryLightingPV::new);
    }

    /** The constant of that name, in any case, or null. */
    public static BinaryLightingPV forName(String name) {
        return NAMES.forName(name);
    }

    private BinaryLightingPV(int value) {
        super(value);
    }
}
