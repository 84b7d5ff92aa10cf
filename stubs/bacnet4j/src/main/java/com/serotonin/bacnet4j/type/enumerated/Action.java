// Stand-in for com.serotonin.bacnet4j.type.enumerated.Action of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet Action enumeration. */
public class Action extends Enumerated {
    public static final Action direct = new Action(0);
    public static final Action reverse = new Action(1);

    private static final Names<Action> NAMES = new Names<>(Action.class);

    public static Action forId(int id) {
        return NAMES.forId(id, Action::new);
    }

    /** The constant of that name, in any case, or null. */
    public static Action forName(String name) {
        return NAMES.forName(name);
    }

    private Action(int value) {
        super(value);
    }
}
