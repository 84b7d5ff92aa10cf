// Stand-in for com.serotonin.bacnet4j.obj.DeviceObject of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

/** The device object of a local device. */
public class DeviceObject extends BACnetObject {
    public DeviceObject(int instanceNumber) {
        // This stub sets only the identifier and type; BACnet4J's device object fills many more
        // properties.
        super(new ObjectIdentifier(ObjectType.device, instanceNumber));
    }
}
