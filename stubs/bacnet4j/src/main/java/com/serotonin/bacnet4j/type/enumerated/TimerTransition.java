// Stand-in for com.serotonin.bacnet4j.type.enumerated.TimerTransition of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet TimerTransition enumeration. */
public class TimerTransition extends Enumerated {
    /**
     * No constants are declared in this stub, so forName always gives null and every value prints
     * as Unknown(id), unlike BACnet4J, whose TimerTransition declares named constants.
     */
    private static final Names<TimerTransition> NAMES = new Names<>(TimerTransition.class);

    public static TimerTransition forId(int id) {
        return NAMES.forId(id, TimerTransition::new);
    }

    /** The constant of that name, in any case, or null. */
    public static TimerTransition forName(String name) {
        return NAMES.forName(name);
    }

    private TimerTransition(int value) {
        super(value);
    }
}
