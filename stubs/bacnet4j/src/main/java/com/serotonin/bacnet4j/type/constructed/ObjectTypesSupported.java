// Stand-in for com.serotonin.bacnet4j.type.constructed.ObjectTypesSupported of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

/** One flag for each object type, by its id. */
public class ObjectTypesSupported extends BitString {
    public ObjectTypesSupported(boolean[] value) {
        super(value);
    }
}
