// Stand-in for com.serotonin.bacnet4j.event.DeviceEventAdapter of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.event;

import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

/** A DeviceEventListener that ignores every event it does not override. */
public class DeviceEventAdapter implements DeviceEventListener {
    @Override
    public void iAmReceived(RemoteDevice d) {
        // ignored unless overridden
    }

    @Override
    public void covNotificationReceived(UnsignedInteger subscriberProcessIdentifier, ObjectIdentifier initiatingDeviceIdentifier,
                                        ObjectIdentifier monitoredObjectIdentifier, UnsignedInteger timeRemaining,
                                        SequenceOf<PropertyValue> listOfValues) {
        // ignored unless overridden
    }
}
