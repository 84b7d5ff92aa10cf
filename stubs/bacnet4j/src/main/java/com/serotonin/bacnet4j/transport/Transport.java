// Stand-in for com.serotonin.bacnet4j.transport.Transport of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.transport;

import com.serotonin.bacnet4j.npdu.Network;
import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.type.constructed.Address;

/** Carries a local device's messages over a network. */
public interface Transport {
    Network getNetwork();

    /** How long, in milliseconds, a confirmed request waits for its answer. */
    int getTimeout();

    void initialize() throws Exception;

    void terminate();

    void send(Address recipient, Service service);
}
