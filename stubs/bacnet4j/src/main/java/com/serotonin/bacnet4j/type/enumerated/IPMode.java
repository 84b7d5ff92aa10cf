// Stand-in for com.serotonin.bacnet4j.type.enumerated.IPMode of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet IPMode enumeration. */
public class IPMode extends Enumerated {
    public static final IPMode normal = new IPMode(0);
    public static final IPMode foreign = new IPMode(1);
    public static final IPMode bbmd = new IPMode(2);

    private static final Names<IPMode> NAMES = new Names<>(IPMode.class);

    public static IPMode forId(int id) {
        return NAMES.forId(id, IPMode::new);
    }

    /** The constant of that name, in any case, or null. */
    public static IPMode forName(String name) {
        return NAMES.forName(name);
    }

    /**
     * Unlike BACnet4J, this stub has no constructor that decodes a ByteQueue.
     */
    private IPMode(int value) {
        super(value);
    }
}
