// Stand-in for com.serotonin.bacnet4j.type.enumerated.LifeSafetyOperation of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet LifeSafetyOperation enumeration. */
public class LifeSafetyOperation extends Enumerated {
    /**
     * Unlike BACnet4J's LifeSafetyOperation, this stub declares no named constants.
     */
    private static final Names<LifeSafetyOperation> NAMES = new Names<>(LifeSafetyOperation.class);

    public static LifeSafetyOperation forId(int id) {
        return NAMES.forId(id, LifeSafetyOperation::new);
    }

    /** The constant of that name, in any case, or null. */
    public static LifeSafetyOperation forName(String name) {
        return NAMES.forName(name);
    }

    private LifeSafetyOperation(int value) {
        super(value);
    }
}
