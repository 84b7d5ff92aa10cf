// Stand-in for com.serotonin.bacnet4j.npdu.ip.IpNetwork of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.npdu.ip;

import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.exception.BACnetTimeoutException;
import com.serotonin.bacnet4j.npdu.Network;
import com.serotonin.bacnet4j.service.Service;
import com.serotonin.bacnet4j.type.constructed.Address;
import java.net.InetSocketAddress;

/**
 * BACnet/IP. This stand-in has no BACnet network: it binds no socket and every message sent
 * through it goes nowhere, so no device and no BBMD ever answers.
 */
public class IpNetwork extends Network {
    private final String localBindAddress;
    private final int port;
    private final String broadcastAddress;
    private final int networkPrefixLength;
    private volatile boolean running;

    IpNetwork(String localBindAddress, int port, int localNetworkNumber, String broadcastAddress,
              int networkPrefixLength) {
        super(localNetworkNumber);
        this.localBindAddress = localBindAddress;
        this.port = port;
        this.broadcastAddress = broadcastAddress;
        this.networkPrefixLength = networkPrefixLength;
    }

    /**
     * This stub only sets the flag and binds no socket, so a port already in use gives no error
     * here, unlike BACnet4J.
     */
    @Override
    public void initialize() {
        running = true;
    }

    @Override
    public void terminate() {
        running = false;
    }

    @Override
    public void send(Address recipient, Service service) {
        if (!running) {
            throw new IllegalStateException("network not initialized");
        }
        // no BACnet network: the message goes nowhere
    }

    /** Asks a BBMD to register this device as a foreign device; no BBMD can answer here. */
    public void registerAsForeignDevice(InetSocketAddress addr, int timeToLive) throws BACnetException {
        throw new BACnetTimeoutException("No response from BBMD " + addr + " to foreign device registration");
    }

    @Override
    public String toString() {
        return "IpNetwork [" + localBindAddress + ":" + port + ", broadcast " + broadcastAddress + "/"
            + networkPrefixLength + ", network " + getLocalNetworkNumber() + "]";
    }
}
