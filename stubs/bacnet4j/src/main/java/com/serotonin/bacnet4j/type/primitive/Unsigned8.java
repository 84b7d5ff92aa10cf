// Stand-in for com.serotonin.bacnet4j.type.primitive.Unsigned8 of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

import java.math.BigInteger;

/** A BACnet Unsigned Integer of at most 8 bits. */
public class Unsigned8 extends UnsignedInteger {
    public Unsigned8(int value) {
        super(check(BigInteger.valueOf(value), 8));
    }
}
