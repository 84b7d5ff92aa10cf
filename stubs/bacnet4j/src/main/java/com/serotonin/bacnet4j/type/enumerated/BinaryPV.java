// Stand-in for com.serotonin.bacnet4j.type.enumerated.BinaryPV of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet BinaryPV enumeration. */
public class BinaryPV extends Enumerated {
    public static final BinaryPV inactive = new BinaryPV(0);
    public static final BinaryPV active = new BinaryPV(1);

    private static final Names<BinaryPV> NAMES = new Names<>(BinaryPV.class);

    public static BinaryPV forId(int id) {
        return NAMES.forId(id, BinaryPV::new);
    }

    /** The constant of that name, in any case, or null. */
    public static BinaryPV forName(String name) {
        return NAMES.forName(name);
    }

    private BinaryPV(int value) {
        super(value);
    }
}
