// Stand-in for com.serotonin.bacnet4j.type.primitive.UnsignedInteger of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

import java.math.BigInteger;

/** A BACnet Unsigned Integer of any width; it may not be negative. */
public class UnsignedInteger extends Primitive {
    private final BigInteger value;

    public UnsignedInteger(int value) {
        this(BigInteger.valueOf(value));
    }

    public UnsignedInteger(long value) {
        this(BigInteger.valueOf(value));
    }

    public UnsignedInteger(BigInteger value) {
        if (value.signum() < 0) {
            throw new IllegalArgumentException("Value cannot be negative: " + value);
        }
        this.value = value;
    }

    /** Checks that the value fits in the given number of bits. */
    static BigInteger check(BigInteger value, int bits) {
        if (value.bitLength() > bits) {
            throw new IllegalArgumentException("Value out of range for Unsigned" + bits + ": " + value);
        }
        return value;
    }

    public int intValue() {
        return value.intValue();
    }

    public long longValue() {
        return value.longValue();
    }

    public BigInteger bigIntegerValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((UnsignedInteger) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
