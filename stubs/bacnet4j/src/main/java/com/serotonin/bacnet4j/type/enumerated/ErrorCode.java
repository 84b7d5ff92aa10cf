// Stand-in for com.serotonin.bacnet4j.type.enumerated.ErrorCode of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet ErrorCode enumeration. */
public class ErrorCode extends Enumerated {
    /**
     * Unlike BACnet4J's ErrorCode, this stub declares no named constants.
     */
    private static final Names<ErrorCode> NAMES = new Names<>(ErrorCode.class);

    public static ErrorCode forId(int id) {
        return NAMES.forId(id, ErrorCode::new);
    }

    /** The constant of that name, in any case, or null. */
    public static ErrorCode forName(String name) {
        return NAMES.forName(name);
    }

    private ErrorCode(int value) {
        super(value);
    }
}
