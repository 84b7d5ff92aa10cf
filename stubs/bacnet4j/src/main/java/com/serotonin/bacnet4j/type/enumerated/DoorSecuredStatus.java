// Stand-in for com.serotonin.bacnet4j.type.enumerated.DoorSecuredStatus of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet DoorSecuredStatus enumeration. */
public class DoorSecuredStatus extends Enumerated {
    public static final DoorSecuredStatus secured = new DoorSecuredStatus(0);
    public static final DoorSecuredStatus unsecured = new DoorSecuredStatus(1);
    public static final DoorSecuredStatus unknown = new DoorSecuredStatus(2);

    private static final Names<DoorSecuredStatus> NAMES = new Names<>(DoorSecuredStatus.class);

    public static DoorSecuredStatus forId(int id) {
        return NAMES.forId(id, DoorSecuredStatus::new);
    }

    /** The constant of that name, in any case, or null. */
    public static DoorSecuredStatus forName(String name) {
        return NAMES.forName(name);
    }

    private DoorSecuredStatus(int value) {
        super(value);
    }
}
