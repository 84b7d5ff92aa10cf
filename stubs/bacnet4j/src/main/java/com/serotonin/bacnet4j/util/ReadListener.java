// Stand-in for com.serotonin.bacnet4j.util.ReadListener of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

/** Told of each value that a multi-property read gets; returning true cancels the rest. */
public interface ReadListener {
    boolean progress(double progress, int deviceId, ObjectIdentifier oid, PropertyIdentifier pid, UnsignedInteger pin,
                     Encodable value);
}
