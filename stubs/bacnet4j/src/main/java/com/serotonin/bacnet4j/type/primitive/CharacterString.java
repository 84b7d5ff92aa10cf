// Stand-in for com.serotonin.bacnet4j.type.primitive.CharacterString of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

import java.util.Objects;

/** A BACnet Character String (UTF-8 encoding). */
public class CharacterString extends Primitive {
    public static final byte ANSI_X3_4 = 0;

    private final byte encoding;
    private final String value;

    public CharacterString(String value) {
        this(ANSI_X3_4, value);
    }

    public CharacterString(byte encoding, String value) {
        this.encoding = encoding;
        this.value = value;
    }

    public byte getEncoding() {
        return encoding;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CharacterString s && s.encoding == encoding && Objects.equals(s.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(encoding, value);
    }

    @Override
    public String toString() {
        return value;
    }
}
