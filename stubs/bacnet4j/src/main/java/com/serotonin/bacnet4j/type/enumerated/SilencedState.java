// Stand-in for com.serotonin.bacnet4j.type.enumerated.SilencedState of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet SilencedState enumeration. */
public class SilencedState extends Enumerated {
    public static final SilencedState unsilenced = new SilencedState(0);
    public static final SilencedState audibleSilenced = new SilencedState(1);
    public static final SilencedState visibleSilenced = new SilencedState(2);
    public static final SilencedState allSilenced = new SilencedState(3);

    private static final Names<SilencedState> NAMES = new Names<>(SilencedState.class);

    public static SilencedState forId(int id) {
        return NAMES.forId(id, SilencedState::new);
    }

    /** The constant of that name, in any case, or null. */
    public static SilencedState forName(String name) {
        return NAMES.forName(name);
    }

    private SilencedState(int value) {
        super(value);
    }
}
