// Stand-in for com.serotonin.bacnet4j.type.enumerated.DoorStatus of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet DoorStatus enumeration. */
public class DoorStatus extends Enumerated {
    /**
     * Names the ten BACnet door states, 0 to 9, as shared constants that can be looked up by
     * number or by name.
     */
    public static final DoorStatus closed = new DoorStatus(0);
    public static final DoorStatus opened = new DoorStatus(1);
    public static final DoorStatus unknown = new DoorStatus(2);
    public static final DoorStatus doorFault = new DoorStatus(3);
    public static final DoorStatus unused = new DoorStatus(4);
    public static final DoorStatus none = new DoorStatus(5);
    public static final DoorStatus closing = new DoorStatus(6);
    public static final DoorStatus opening = new DoorStatus(7);
    public static final DoorStatus safetyLocked = new DoorStatus(8);
    public static final DoorStatus limitedOpened = new DoorStatus(9);

    private static final Names<DoorStatus> NAMES = new Names<>(DoorStatus.class);

    public static DoorStatus forId(int id) {
        return NAMES.forId(id, DoorStatus::new);
    }

    /** The constant of that name, in any case, or null. */
    public static DoorStatus forName(String name) {
        return NAMES.forName(name);
    }

    private DoorStatus(int value) {
        super(value);
    }
}
