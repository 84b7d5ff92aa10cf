// Stand-in for com.serotonin.bacnet4j.type.enumerated.NetworkType of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet NetworkType enumeration. */
public class NetworkType extends Enumerated {
    /**
     * Unlike BACnet4J's NetworkType, this stub declares no named constants.
     */
    private static final Names<NetworkType> NAMES = new Names<>(NetworkType.class);

    public static NetworkType forId(int id) {
        return NAMES.forId(id, NetworkType::new);
    }

    /** The constant of that name, in any case, or null. */
    public static NetworkType forName(String name) {
        return NAMES.forName(name);
    }

    private NetworkType(int value) {
        super(value);
    }
}
