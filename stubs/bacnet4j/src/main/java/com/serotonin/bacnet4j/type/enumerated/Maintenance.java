// Stand-in for com.serotonin.bacnet4j.type.enumerated.Maintenance of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet Maintenance enumeration. */
public class Maintenance extends Enumerated {
    public static final Maintenance none = new Maintenance(0);
    public static final Maintenance periodicTest = new Maintenance(1);
    public static final Maintenance needServiceOperational = new Maintenance(2);
    public static final Maintenance needServiceInoperative = new Maintenance(3);

    private static final Names<Maintenance> NAMES = new Names<>(Maintenance.class);

    public static Maintenance forId(int id) {
        return NAMES.forId(id, Maintenance::new);
    }

    /** The constant of that name, in any case, or null. */
    public static Maintenance forName(String name) {
        return NAMES.forName(name);
    }

    /**
     * Unlike BACnet4J, this stub has no constructor that decodes a ByteQueue.
     */
    private Maintenance(int value) {
        super(value);
    }
}
