// Stand-in for com.serotonin.bacnet4j.transport.DefaultTransport of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.transport;

import com.serotonin.bacnet4j.npdu.Network;
import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.type.constructed.Address;

/** The usual Transport over one network. */
public class DefaultTransport implements Transport {
    public static final int DEFAULT_TIMEOUT = 6000;

    private final Network network;
    /**
     * The timeout is fixed at DEFAULT_TIMEOUT in this stub, which has no setter, unlike BACnet4J's
     * DefaultTransport, which lets it be set.
     */
    private final int timeout = DEFAULT_TIMEOUT;

    public DefaultTransport(Network network) {
        this.network = network;
    }

    @Override
    public Network getNetwork() {
        return network;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void initialize() throws Exception {
        network.initialize();
    }

    @Override
    public void terminate() {
        network.terminate();
    }

    @Override
    public void send(Address recipient, Service service) {
        network.send(recipient, service);
    }
}
