// Stand-in for com.serotonin.bacnet4j.type.primitive.OctetString of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

import java.util.Arrays;

/** A BACnet Octet String. */
public class OctetString extends Primitive {
    private final byte[] value;

    public OctetString(byte[] value) {
        this.value = value.clone();
    }

    public byte[] getBytes() {
        return value.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OctetString s && Arrays.equals(s.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < value.length; i++) {
            sb.append(i == 0 ? "" : ",").append(String.format("%02x", value[i] & 0xFF));
        }
        return sb.append(']').toString();
    }
}
