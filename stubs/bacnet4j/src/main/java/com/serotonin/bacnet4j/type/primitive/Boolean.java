// Stand-in for com.serotonin.bacnet4j.type.primitive.Boolean of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

/** A BACnet Boolean. */
public class Boolean extends Primitive {
    public static final Boolean TRUE = new Boolean(true);
    public static final Boolean FALSE = new Boolean(false);

    private final boolean value;

    public Boolean(boolean value) {
        this.value = value;
    }

    public static Boolean valueOf(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Boolean b && b.value == value;
    }

    @Override
    public int hashCode() {
        return java.lang.Boolean.hashCode(value);
    }

    @Override
    public String toString() {
        return java.lang.Boolean.toString(value);
    }
}
