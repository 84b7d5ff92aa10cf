// Stand-in for com.serotonin.bacnet4j.obj.BACnetObject of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An object of a local device and the values of its properties. */
public class BACnetObject {
    private final ObjectIdentifier id;
    private final Map<PropertyIdentifier, Encodable> properties = new ConcurrentHashMap<>();

    public BACnetObject(ObjectIdentifier id) {
        this.id = id;
        properties.put(PropertyIdentifier.objectIdentifier, id);
        properties.put(PropertyIdentifier.objectType, id.getObjectType());
    }

    public ObjectIdentifier getId() {
        return id;
    }

    /** Sets a property's value without the checks that a write from the network goes through. */
    public BACnetObject writePropertyInternal(PropertyIdentifier pid, Encodable value) {
        // This stub only stores the value; BACnet4J also notifies property listeners and COV
        // subscribers.
        properties.put(pid, value);
        return this;
    }

    @Override
    public String toString() {
        return "BACnetObject [" + id + ", " + properties + "]";
    }
}
