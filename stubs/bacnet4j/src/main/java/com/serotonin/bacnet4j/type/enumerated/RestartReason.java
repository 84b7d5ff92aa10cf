// Stand-in for com.serotonin.bacnet4j.type.enumerated.RestartReason of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet RestartReason enumeration. */
public class RestartReason extends Enumerated {
    public static final RestartReason unknown = new RestartReason(0);
    public static final RestartReason coldstart = new RestartReason(1);
    public static final RestartReason warmstart = new RestartReason(2);
    public static final RestartReason detectedPowerLost = new RestartReason(3);
    public static final RestartReason detectedPoweredOff = new RestartReason(4);
    public static final RestartReason hardwareWatchdog = new RestartReason(5);
    public static final RestartReason softwareWatchdog = new RestartReason(6);
    public static final RestartReason suspended = new RestartReason(7);
    public static final RestartReason activateChanges = new RestartReason(8);

    private static final Names<RestartReason> NAMES = new Names<>(RestartReason.class);

    public static RestartReason forId(int id) {
        return NAMES.forId(id, RestartReason::new);
    }

    /** The constant of that name, in any case, or null. */
    public static RestartReason forName(String name) {
        return NAMES.forName(name);
    }

    private RestartReason(int value) {
        super(value);
    }
}
