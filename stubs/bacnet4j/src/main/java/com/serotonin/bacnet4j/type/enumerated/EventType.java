// Stand-in for com.serotonin.bacnet4j.type.enumerated.EventType of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet EventType enumeration. */
public class EventType extends Enumerated {
    /**
     * Names the BACnet event types as shared constants, with no constant for 7 or 12.
     */
    public static final EventType changeOfBitstring = new EventType(0);
    public static final EventType changeOfState = new EventType(1);
    public static final EventType changeOfValue = new EventType(2);
    public static final EventType commandFailure = new EventType(3);
    public static final EventType floatingLimit = new EventType(4);
    public static final EventType outOfRange = new EventType(5);
    public static final EventType complexEventType = new EventType(6);
    public static final EventType changeOfLifeSafety = new EventType(8);
    public static final EventType extended = new EventType(9);
    public static final EventType bufferReady = new EventType(10);
    public static final EventType unsignedRange = new EventType(11);
    public static final EventType accessEvent = new EventType(13);
    public static final EventType doubleOutOfRange = new EventType(14);
    public static final EventType signedOutOfRange = new EventType(15);
    public static final EventType unsignedOutOfRange = new EventType(16);
    public static final EventType changeOfCharacterstring = new EventType(17);
    public static final EventType changeOfStatusFlags = new EventType(18);
    public static final EventType changeOfReliability = new EventType(19);
    public static final EventType none = new EventType(20);
    public static final EventType changeOfDiscreteValue = new EventType(21);
    public static final EventType changeOfTimer = new EventType(22);

    private static final Names<EventType> NAMES = new Names<>(EventType.class);

    public static EventType forId(int id) {
        return NAMES.forId(id, EventType::new);
    }

    /** The constant of that name, in any case, or null. */
    public static EventType forName(String name) {
        return NAMES.forName(name);
    }

    private EventType(int value) {
        super(value);
    }
}
