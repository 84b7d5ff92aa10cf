// Stand-in for com.serotonin.bacnet4j.type.enumerated.NetworkNumberQuality of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet NetworkNumberQuality enumeration. */
public class NetworkNumberQuality extends Enumerated {
    public static final NetworkNumberQuality unknown = new NetworkNumberQuality(0);
    public static final NetworkNumberQuality learned = new NetworkNumberQuality(1);
    public static final NetworkNumberQuality learnedConfigured = new NetworkNumberQuality(2);
    public static final NetworkNumberQuality configured = new NetworkNumberQuality(3);

    private static final Names<NetworkNumberQuality> NAMES = new Names<>(NetworkNumberQuality.class);

    public static NetworkNumberQuality forId(int id) {
        return NAMES.forId(id, NetworkNumberQuality::new);
    }

    /** The constant of that name, in any case, or null. */
    public static NetworkNumberQuality forName(String name) {
        return NAMES.forName(name);
    }

    /**
     * Unlike BACnet4J, this stub has no constructor that decodes a ByteQueue.
     */
    private NetworkNumberQuality(int value) {
        super(value);
    }
}
