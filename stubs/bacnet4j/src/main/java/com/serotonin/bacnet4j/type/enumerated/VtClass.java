// Stand-in for com.serotonin.bacnet4j.type.enumerated.VtClass of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet VtClass enumeration. */
public class VtClass extends Enumerated {
    /**
     * No constants are declared in this stub, so forName always gives null and every value prints
     * as Unknown(id), unlike BACnet4J, whose VtClass declares named constants.
     */
    private static final Names<VtClass> NAMES = new Names<>(VtClass.class);

    public static VtClass forId(int id) {
        return NAMES.forId(id, VtClass::new);
    }

    /** The constant of that name, in any case, or null. */
    public static VtClass forName(String name) {
        return NAMES.forName(name);
    }

    private VtClass(int value) {
        super(value);
    }
}
