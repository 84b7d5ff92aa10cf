// Stand-in for com.serotonin.bacnet4j.type.enumerated.Polarity of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet Polarity enumeration. */
public class Polarity extends Enumerated {
    public static final Polarity normal = new Polarity(0);
    public static final Polarity reverse = new Polarity(1);

    private static final Names<Polarity> NAMES = new Names<>(Polarity.class);

    public static Polarity forId(int id) {
        return NAMES.forId(id, Polarity::new);
    }

    /** The constant of that name, in any case, or null. */
    public static Polarity forName(String name) {
        return NAMES.forName(name);
    }

    /**
     * Unlike BACnet4J, this stub has no constructor that decodes a ByteQueue.
     */
    private Polarity(int value) {
        super(value);
    }
}
