// Stand-in for com.serotonin.bacnet4j.type.enumerated.LiftCarDriveStatus of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet LiftCarDriveStatus enumeration. */
public class LiftCarDriveStatus extends Enumerated {
    /**
     * Unlike BACnet4J's LiftCarDriveStatus, this stub declares no named constants.
     */
    private static final Names<LiftCarDriveStatus> NAMES = new Names<>(LiftCarDriveStatus.class);

    public static LiftCarDriveStatus forId(int id) {
        return NAMES.forId(id, LiftCarDriveStatus::new);
    }

    /** The constant of that name, in any case, or null. */
    public static LiftCarDriveStatus forName(String name) {
        return NAMES.forName(name);
    }

    private LiftCarDriveStatus(int value) {
        super(value);
    }
}
