// Stand-in for com.serotonin.bacnet4j.type.enumerated.ProgramRequest of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet ProgramRequest enumeration. */
public class ProgramRequest extends Enumerated {
    public static final ProgramRequest ready = new ProgramRequest(0);
    public static final ProgramRequest load = new ProgramRequest(1);
    public static final ProgramRequest run = new ProgramRequest(2);
    public static final ProgramRequest halt = new ProgramRequest(3);
    public static final ProgramRequest restart = new ProgramRequest(4);
    public static final ProgramRequest unload = new ProgramRequest(5);

    private static final Names<ProgramRequest> NAMES = new Names<>(ProgramRequest.class);

    public static ProgramRequest forId(int id) {
        return NAMES.forId(id, ProgramRequest::new);
    }

    /** The constant of that name, in any case, or null. */
    public static ProgramRequest forName(String name) {
        return NAMES.forName(name);
    }

    private ProgramRequest(int value) {
        super(value);
    }
}
