// Stand-in for com.serotonin.bacnet4j.type.enumerated.DoorAlarmState of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet DoorAlarmState enumeration. */
public class DoorAlarmState extends Enumerated {
    /**
     * Declares no constants, unlike BACnet4J's class.
     */
    private static final Names<DoorAlarmState> NAMES = new Names<>(DoorAlarmState.class);

    public static DoorAlarmState forId(int id) {
        return NAMES.forId(id, DoorAlarmState::new);
    }

    /** The constant of that name, in any case, or null. */
    public static DoorAlarmState forName(String name) {
        return NAMES.forName(name);
    }

    private DoorAlarmState(int value) {
        super(value);
    }
}
