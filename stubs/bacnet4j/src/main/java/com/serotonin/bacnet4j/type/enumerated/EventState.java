// Stand-in for com.serotonin.bacnet4j.type.enumerated.EventState of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet EventState enumeration. */
public class EventState extends Enumerated {
    public static final EventState normal = new EventState(0);
    public static final EventState fault = new EventState(1);
    public static final EventState offnormal = new EventState(2);
    public static final EventState highLimit = new EventState(3);
    public static final EventState lowLimit = new EventState(4);
    public static final EventState lifeSafetyAlarm = new EventState(5);

    private static final Names<EventState> NAMES = new Names<>(EventState.class);

    public static EventState forId(int id) {
        return NAMES.forId(id, EventState::new);
    }

    /** The constant of that name, in any case, or null. */
    public static EventState forName(String name) {
        return NAMES.forName(name);
    }

    /**
     * Unlike BACnet4J, this stub has no constructor that decodes a ByteQueue.
     */
    private EventState(int value) {
        super(value);
    }
}
