// Stand-in for com.serotonin.bacnet4j.type.enumerated.LightingOperation of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet LightingOperation enumeration. */
public class LightingOperation extends Enumerated {
    /**
     * Unlike BACnet4J's LightingOperation, this stub declares no named constants.
     */
    private static final Names<LightingOperation> NAMES = new Names<>(LightingOperation.class);

    public static LightingOperation forId(int id) {
        return NAMES.forId(id, LightingOperation::new);
    }

    /** The constant of that name, in any case, or null. */
    public static LightingOperation forName(String name) {
        return NAMES.forName(name);
    }

    private LightingOperation(int value) {
        super(value);
    }
}
