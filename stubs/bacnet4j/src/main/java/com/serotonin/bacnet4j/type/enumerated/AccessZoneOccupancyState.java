// Stand-in for com.serotonin.bacnet4j.type.enumerated.AccessZoneOccupancyState of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet AccessZoneOccupancyState enumeration. */
public class AccessZoneOccupancyState extends Enumerated {
    /**
     * Declares no constants, unlike BACnet4J's class.
     */
    private static final Names<AccessZoneOccupancyState> NAMES = new Names<>(AccessZoneOccupancyState.class);

    public static AccessZoneOccupancyState forId(int id) {
        return NAMES.forId(id, AccessZoneOccupancyState::new);
    }

    /** The constant of that name, in any case, or null. */
    public static AccessZoneOccupancyState forName(String name) {
        return NAMES.forName(name);
    }

    private AccessZoneOccupancyState(int value) {
        super(value);
    }
}
