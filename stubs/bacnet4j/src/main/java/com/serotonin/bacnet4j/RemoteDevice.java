// Stand-in for com.serotonin.bacnet4j.RemoteDevice of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j;

import com.serotonin.bacnet4j.type.constructed.Address;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

/** A device on the network, as a local device knows it. */
public class RemoteDevice {
    private final ObjectIdentifier objectIdentifier;
    private final Address address;

    public RemoteDevice(int instanceNumber, Address address) {
        this.objectIdentifier = new ObjectIdentifier(ObjectType.device, instanceNumber);
        this.address = address;
    }

    public ObjectIdentifier getObjectIdentifier() {
        return objectIdentifier;
    }

    public int getInstanceNumber() {
        return objectIdentifier.getInstanceNumber();
    }

    public Address getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return "RemoteDevice [" + objectIdentifier + " @ " + address + "]";
    }
}
