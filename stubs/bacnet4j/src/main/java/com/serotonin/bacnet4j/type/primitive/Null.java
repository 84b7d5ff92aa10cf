// Stand-in for com.serotonin.bacnet4j.type.primitive.Null of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

/** The BACnet Null value; every instance equals every other. */
public class Null extends Primitive {
    public static final Null instance = new Null();

    @Override
    public boolean equals(Object o) {
        return o instanceof Null;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return "Null";
    }
}
