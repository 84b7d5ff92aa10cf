// Stand-in for com.serotonin.bacnet4j.type.enumerated.NotifyType of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet NotifyType enumeration. */
public class NotifyType extends Enumerated {
    public static final NotifyType alarm = new NotifyType(0);
    public static final NotifyType event = new NotifyType(1);
    public static final NotifyType ackNotification = new NotifyType(2);

    private static final Names<NotifyType> NAMES = new Names<>(NotifyType.class);

    public static NotifyType forId(int id) {
        return NAMES.forId(id, NotifyType::new);
    }

    /** The constant of that name, in any case, or null. */
    public static NotifyType forName(String name) {
        return NAMES.forName(name);
    }

    /**
     * Unlike BACnet4J, this stub has no constructor that decodes a ByteQueue.
     */
    private NotifyType(int value) {
        super(value);
    }
}
