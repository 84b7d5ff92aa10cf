// Stand-in for com.serotonin.bacnet4j.type.enumerated.WriteStatus of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet WriteStatus enumeration. */
public class WriteStatus extends Enumerated {
    public static final WriteStatus idle = new WriteStatus(0);
    public static final WriteStatus inProgress = new WriteStatus(1);
    public static final WriteStatus successful = new WriteStatus(2);
    public static final WriteStatus failed = new WriteStatus(3);

    private static final Names<WriteStatus> NAMES = new Names<>(WriteStatus.class);

    public static WriteStatus forId(int id) {
        return NAMES.forId(id, WriteStatus::new);
    }

    /** The constant of that name, in any case, or null. */
    public static WriteStatus forName(String name) {
        return NAMES.forName(name);
    }

    private WriteStatus(int value) {
        super(value);
    }
}
