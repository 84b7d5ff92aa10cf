// Stand-in for com.serotonin.bacnet4j.type.constructed.Address of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.OctetString;
import com.serotonin.bacnet4j.type.primitive.Unsigned16;
import java.util.Objects;

/** A BACnet address: the network number (0 for the local network) and the MAC address on it. */
public class Address extends BaseType {
    private final Unsigned16 networkNumber;
    private final OctetString macAddress;

    public Address(Unsigned16 networkNumber, OctetString macAddress) {
        this.networkNumber = networkNumber;
        this.macAddress = macAddress;
    }

    public Address(int networkNumber, byte[] macAddress) {
        this(new Unsigned16(networkNumber), new OctetString(macAddress));
    }

    public Unsigned16 getNetworkNumber() {
        return networkNumber;
    }

    public OctetString getMacAddress() {
        return macAddress;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Address x && Objects.equals(x.networkNumber, networkNumber) && Objects.equals(x.macAddress, macAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(networkNumber, macAddress);
    }

    @Override
    public String toString() {
        return "Address [" + "networkNumber=" + networkNumber + ", " + "macAddress=" + macAddress + "]";
    }
}
