// Stand-in for com.serotonin.bacnet4j.type.enumerated.FaultType of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet FaultType enumeration. */
public class FaultType extends Enumerated {
    /**
     * Unlike BACnet4J's FaultType, this stub declares no named constants.
     */
    private static final Names<FaultType> NAMES = new Names<>(FaultType.class);

    public static FaultType forId(int id) {
        return NAMES.forId(id, FaultType::new);
    }

    /** The constant of that name, in any case, or null. */
    public static FaultType forName(String name) {
        return NAMES.forName(name);
    }

    private FaultType(int value) {
        super(value);
    }
}
