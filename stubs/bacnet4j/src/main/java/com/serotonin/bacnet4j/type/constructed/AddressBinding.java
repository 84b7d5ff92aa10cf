// Stand-in for com.serotonin.bacnet4j.type.constructed.AddressBinding of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import java.util.Objects;

/** Binds a device object identifier to the address the device is reached at. */
public class AddressBinding extends BaseType {
    private final ObjectIdentifier deviceObjectIdentifier;
    private final Address deviceAddress;

    public AddressBinding(ObjectIdentifier deviceObjectIdentifier, Address deviceAddress) {
        this.deviceObjectIdentifier = deviceObjectIdentifier;
        this.deviceAddress = deviceAddress;
    }

    public ObjectIdentifier getDeviceObjectIdentifier() {
        return deviceObjectIdentifier;
    }

    public Address getDeviceAddress() {
        return deviceAddress;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AddressBinding x && Objects.equals(x.deviceObjectIdentifier, deviceObjectIdentifier) && Objects.equals(x.deviceAddress, deviceAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceObjectIdentifier, deviceAddress);
    }

    @Override
    public String toString() {
        return "AddressBinding [" + "deviceObjectIdentifier=" + deviceObjectIdentifier + ", " + "deviceAddress=" + deviceAddress + "]";
    }
}
