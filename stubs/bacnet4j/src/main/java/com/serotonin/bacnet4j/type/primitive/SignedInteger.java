// Stand-in for com.serotonin.bacnet4j.type.primitive.SignedInteger of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

import java.math.BigInteger;

/** A BACnet Signed Integer. */
public class SignedInteger extends Primitive {
    private final BigInteger value;

    public SignedInteger(int value) {
        this.value = BigInteger.valueOf(value);
    }

    public SignedInteger(long value) {
        this.value = BigInteger.valueOf(value);
    }

    public SignedInteger(BigInteger value) {
        this.value = value;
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
        return o instanceof SignedInteger s && s.value.equals(value);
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
