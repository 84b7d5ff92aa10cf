// Stand-in for com.serotonin.bacnet4j.type.primitive.Unsigned16 of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

import java.math.BigInteger;

/** A BACnet Unsigned Integer of at most 16 bits. */
public class Unsigned16 extends UnsignedInteger {
    public Unsigned16(int value) {
        super(check(BigInteger.valueOf(value), 16));
    }
}
