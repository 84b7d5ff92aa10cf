// Stand-in for com.serotonin.bacnet4j.type.enumerated.ErrorClass of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet ErrorClass enumeration. */
public class ErrorClass extends Enumerated {
    public static final ErrorClass device = new ErrorClass(0);
    public static final ErrorClass object = new ErrorClass(1);
    public static final ErrorClass property = new ErrorClass(2);
    public static final ErrorClass resources = new ErrorClass(3);
    public static final ErrorClass security = new ErrorClass(4);
    public static final ErrorClass services = new ErrorClass(5);
    public static final ErrorClass vt = new ErrorClass(6);
    public static final ErrorClass communication = new ErrorClass(7);

    private static final Names<ErrorClass> NAMES = new Names<>(ErrorClass.class);

    public static ErrorClass forId(int id) {
        return NAMES.forId(id, ErrorClass::new);
    }

    /** The constant of that name, in any case, or null. */
    public static ErrorClass forName(String name) {
        return NAMES.forName(name);
    }

    private ErrorClass(int value) {
        super(value);
    }
}
