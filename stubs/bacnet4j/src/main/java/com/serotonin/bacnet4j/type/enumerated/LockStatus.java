// Stand-in for com.serotonin.bacnet4j.type.enumerated.LockStatus of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet LockStatus enumeration. */
public class LockStatus extends Enumerated {
    public static final LockStatus locked = new LockStatus(0);
    public static final LockStatus unlocked = new LockStatus(1);
    public static final LockStatus lockFault = new LockStatus(2);
    public static final LockStatus unused = new LockStatus(3);
    public static final LockStatus unknown = new LockStatus(4);

    private static final Names<LockStatus> NAMES = new Names<>(LockStatus.class);

    public static LockStatus forId(int id) {
        return NAMES.forId(id, LockStatus::new);
    }

    /** The constant of that name, in any case, or null. */
    public static LockStatus forName(String name) {
        return NAMES.forName(name);
    }

    /**
     * Unlike BACnet4J, this stub has no constructor that decodes a ByteQueue.
     */
    private LockStatus(int value) {
        super(value);
    }
}
