// Stand-in for com.serotonin.bacnet4j.type.enumerated.TimerState of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet TimerState enumeration. */
public class TimerState extends Enumerated {
    public static final TimerState idle = new TimerState(0);
    public static final TimerState running = new TimerState(1);
    public static final TimerState expired = new TimerState(2);

    private static final Names<TimerState> NAMES = new Names<>(TimerState.class);

    public static TimerState forId(int id) {
        return NAMES.forId(id, TimerState::new);
    }

    /** The constant of that name, in any case, or null. */
    public static TimerState forName(String name) {
        return NAMES.forName(name);
    }

    private TimerState(int value) {
        super(value);
    }
}
