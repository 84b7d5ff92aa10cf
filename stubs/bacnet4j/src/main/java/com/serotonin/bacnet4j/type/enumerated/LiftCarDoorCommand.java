// Stand-in for com.serotonin.bacnet4j.type.enumerated.LiftCarDoorCommand of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet LiftCarDoorCommand enumeration. */
public class LiftCarDoorCommand extends Enumerated {
    /**
     * Unlike BACnet4J's LiftCarDoorCommand, this stub declares no named constants.
     */
    private static final Names<LiftCarDoorCommand> NAMES = new Names<>(LiftCarDoorCommand.class);

    public static LiftCarDoorCommand forId(int id) {
        return NAMES.forId(id, LiftCarDoorCommand::new);
    }

    /** The constant of that name, in any case, or null. */
    public static LiftCarDoorCommand forName(String name) {
        return NAMES.forName(name);
    }

    private LiftCarDoorCommand(int value) {
        super(value);
    }
}
