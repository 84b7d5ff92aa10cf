// Stand-in for com.serotonin.bacnet4j.event.DeviceEventListener of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.event;

import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

/** Told of what a local device receives from the network. */
public interface DeviceEventListener {
    /** A device announced itself. */
    void iAmReceived(RemoteDevice d);

    /** A device sent a change-of-value notification for a subscription. */
    void covNotificationReceived(UnsignedInteger subscriberProcessIdentifier, ObjectIdentifier initiatingDeviceIdentifier,
                                 ObjectIdentifier monitoredObjectIdentifier, UnsignedInteger timeRemaining,
                                 SequenceOf<PropertyValue> listOfValues);
}
