// Stand-in for com.serotonin.bacnet4j.type.primitive.Unsigned32 of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

import java.math.BigInteger;

/** A BACnet Unsigned Integer of at most 32 bits. */
public class Unsigned32 extends UnsignedInteger {
    public Unsigned32(int value) {
        super(check(BigInteger.valueOf(value), 32));
    }

    public Unsigned32(long value) {
        super(check(BigInteger.valueOf(value), 32));
    }

    public Unsigned32(BigInteger value) {
        super(check(value, 32));
    }
}
