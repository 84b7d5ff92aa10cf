// Stand-in for com.serotonin.bacnet4j.type.primitive.Double of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

/** A BACnet Double. */
public class Double extends Primitive {
    private final double value;

    public Double(double value) {
        this.value = value;
    }

    public double doubleValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Double d && java.lang.Double.doubleToLongBits(d.value) == java.lang.Double.doubleToLongBits(value);
    }

    @Override
    public int hashCode() {
        return java.lang.Double.hashCode(value);
    }

    @Override
    public String toString() {
        return java.lang.Double.toString(value);
    }
}
