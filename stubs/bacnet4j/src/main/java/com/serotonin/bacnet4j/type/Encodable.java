// Stand-in for com.serotonin.bacnet4j.type.Encodable of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type;

/** Base of every BACnet value: a primitive, an enumeration or a constructed type. */
public abstract class Encodable {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
