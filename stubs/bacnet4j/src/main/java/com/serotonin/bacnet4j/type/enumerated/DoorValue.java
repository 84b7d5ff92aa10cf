// Stand-in for com.serotonin.bacnet4j.type.enumerated.DoorValue of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet DoorValue enumeration. */
public class DoorValue extends Enumerated {
    public static final DoorValue lock = new DoorValue(0);
    public static final DoorValue unlock = new DoorValue(1);
    public static final DoorValue pulseUnlock = new DoorValue(2);
    public static final DoorValue extendedPulseUnlock = new DoorValue(3);

    private static final Names<DoorValue> NAMES = new Names<>(DoorValue.class);

    public static DoorValue forId(int id) {
        return NAMES.forId(id, DoorValue::new);
    }

    /** The constant of that name, in any case, or null. */
    public static DoorValue forName(String name) {
        return NAMES.forName(name);
    }

    private DoorValue(int value) {
        super(value);
    }
}
