// Stand-in for com.serotonin.bacnet4j.type.primitive.Real of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

/** A BACnet Real (single precision). */
public class Real extends Primitive {
    private final float value;

    public Real(float value) {
        this.value = value;
    }

    public float floatValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Real r && Float.floatToIntBits(r.value) == Float.floatToIntBits(value);
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }

    @Override
    public String toString() {
        return Float.toString(value);
    }
}
