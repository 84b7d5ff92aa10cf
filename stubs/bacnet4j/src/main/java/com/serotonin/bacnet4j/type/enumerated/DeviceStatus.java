// Stand-in for com.serotonin.bacnet4j.type.enumerated.DeviceStatus of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet DeviceStatus enumeration. */
public class DeviceStatus extends Enumerated {
    public static final DeviceStatus operational = new DeviceStatus(0);
    public static final DeviceStatus operationalReadOnly = new DeviceStatus(1);
    public static final DeviceStatus downloadRequired = new DeviceStatus(2);
    public static final DeviceStatus downloadInProgress = new DeviceStatus(3);
    public static final DeviceStatus nonOperational = new DeviceStatus(4);
    public static final DeviceStatus backupInProgress = new DeviceStatus(5);

    private static final Names<DeviceStatus> NAMES = new Names<>(DeviceStatus.class);

    public static DeviceStatus forId(int id) {
        return NAMES.forId(id, DeviceStatus::new);
    }

    /** The constant of that name, in any case, or null. */
    public static DeviceStatus forName(String name) {
        return NAMES.forName(name);
    }

    private DeviceStatus(int value) {
        super(value);
    }
}
