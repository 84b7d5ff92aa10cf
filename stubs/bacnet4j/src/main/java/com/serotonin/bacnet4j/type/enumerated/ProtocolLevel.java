// Stand-in for com.serotonin.bacnet4j.type.enumerated.ProtocolLevel of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet ProtocolLevel enumeration. */
public class ProtocolLevel extends Enumerated {
    public static final ProtocolLevel physical = new ProtocolLevel(0);
    public static final ProtocolLevel protocol = new ProtocolLevel(1);
    public static final ProtocolLevel bacnetApplication = new ProtocolLevel(2);
    public static final ProtocolLevel nonBacnetApplication = new ProtocolLevel(3);

    private static final Names<ProtocolLevel> NAMES = new Names<>(ProtocolLevel.class);

    public static ProtocolLevel forId(int id) {
        return NAMES.forId(id, ProtocolLevel::new);
    }

    /** The constant of that name, in any case, or null. */
    public static ProtocolLevel forName(String name) {
        return NAMES.forName(name);
    }

    private ProtocolLevel(int value) {
        super(value);
    }
}
