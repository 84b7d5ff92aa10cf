// Stand-in for com.serotonin.bacnet4j.npdu.Network of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.npdu;

import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.type.constructed.Address;

/** A BACnet network that a transport sends through. */
public abstract class Network {
    private final int localNetworkNumber;

    protected Network(int localNetworkNumber) {
        this.localNetworkNumber = localNetworkNumber;
    }

    public int getLocalNetworkNumber() {
        return localNetworkNumber;
    }

    public abstract void initialize() throws Exception;

    public abstract void terminate();

    /** Sends a service to an address, or to every device when the address is null. */
    public abstract void send(Address recipient, Service service);
}
