// Stand-in for com.serotonin.bacnet4j.type.constructed.LimitEnable of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

/** Enables the low and the high limit of an event algorithm. */
public class LimitEnable extends BitString {
    public LimitEnable(boolean[] value) {
        super(value);
    }
}
