// Stand-in for com.serotonin.bacnet4j.type.primitive.BitString of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

import java.util.Arrays;

/** A BACnet Bit String. */
public class BitString extends Primitive {
    private final boolean[] value;

    public BitString(boolean[] value) {
        this.value = value.clone();
    }

    public boolean[] getValue() {
        return value.clone();
    }

    protected boolean bit(int index) {
        return index < value.length && value[index];
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Arrays.equals(((BitString) o).value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return Arrays.toString(value);
    }
}
