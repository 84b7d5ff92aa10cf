// Stand-in for com.serotonin.bacnet4j.type.enumerated.LoggingType of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet LoggingType enumeration. */
public class LoggingType extends Enumerated {
    public static final LoggingType polled = new LoggingType(0);
    public static final LoggingType cov = new LoggingType(1);
    public static final LoggingType triggered = new LoggingType(2);

    private static final Names<LoggingType> NAMES = new Names<>(LoggingType.class);

    public static LoggingType forId(int id) {
        return NAMES.forId(id, LoggingType::new);
    }

    /** The constant of that name, in any case, or null. */
    public static LoggingType forName(String name) {
        return NAMES.forName(name);
    }

    /**
     * Unlike BACnet4J, this stub has no constructor that decodes a ByteQueue.
     */
    private LoggingType(int value) {
        super(value);
    }
}
