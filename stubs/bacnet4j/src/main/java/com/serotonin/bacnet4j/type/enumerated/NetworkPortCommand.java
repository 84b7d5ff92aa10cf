// Stand-in for com.serotonin.bacnet4j.type.enumerated.NetworkPortCommand of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet NetworkPortCommand enumeration. */
public class NetworkPortCommand extends Enumerated {
    /**
     * Unlike BACnet4J's NetworkPortCommand, this stub declares no named constants.
     */
    private static final Names<NetworkPortCommand> NAMES = new Names<>(NetworkPortCommand.class);

    public static NetworkPortCommand forId(int id) {
        return NAMES.forId(id, NetworkPortCommand::new);
    }

    /** The constant of that name, in any case, or null. */
    public static NetworkPortCommand forName(String name) {
        return NAMES.forName(name);
    }

    private NetworkPortCommand(int value) {
        super(value);
    }
}
