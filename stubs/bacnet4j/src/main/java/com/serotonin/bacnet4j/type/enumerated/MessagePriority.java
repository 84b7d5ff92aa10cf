// Stand-in for com.serotonin.bacnet4j.type.enumerated.MessagePriority of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet MessagePriority enumeration. */
public class MessagePriority extends Enumerated {
    public static final MessagePriority normal = new MessagePriority(0);
    public static final MessagePriority urgent = new MessagePriority(1);

    private static final Names<MessagePriority> NAMES = new Names<>(MessagePriority.class);

    public static MessagePriority forId(int id) {
        return NAMES.forId(id, MessagePriority::new);
    }

    /** The constant of that name, in any case, or null. */
    public static MessagePriority forName(String name) {
        return NAMES.forName(name);
    }

    /**
     * Unlike BACnet4J, this stub has no constructor that decodes a ByteQueue.
     */
    private MessagePriority(int value) {
        super(value);
    }
}
