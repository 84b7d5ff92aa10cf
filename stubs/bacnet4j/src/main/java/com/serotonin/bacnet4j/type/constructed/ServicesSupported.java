// Stand-in for com.serotonin.bacnet4j.type.constructed.ServicesSupported of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

/** One flag for each BACnet service, by its choice number. */
public class ServicesSupported extends BitString {
    public ServicesSupported(boolean[] value) {
        super(value);
    }
}
