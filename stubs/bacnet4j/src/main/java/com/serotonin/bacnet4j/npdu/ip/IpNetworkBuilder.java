// Stand-in for com.serotonin.bacnet4j.npdu.ip.IpNetworkBuilder of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.npdu.ip;

/** Builds an IpNetwork. */
public class IpNetworkBuilder {
    private String localBindAddress = "0.0.0.0";
    private int port = 0xBAC0;
    private int localNetworkNumber = 0;
    private String broadcastAddress = "255.255.255.255";
    private int networkPrefixLength = 24;
    private boolean reuseAddress;

    public IpNetworkBuilder withLocalBindAddress(String localBindAddress) {
        this.localBindAddress = localBindAddress;
        return this;
    }

    public IpNetworkBuilder withPort(int port) {
        this.port = port;
        return this;
    }

    public IpNetworkBuilder withLocalNetworkNumber(int localNetworkNumber) {
        this.localNetworkNumber = localNetworkNumber;
        return this;
    }

    public IpNetworkBuilder withBroadcast(String broadcastAddress, int networkPrefixLength) {
        this.broadcastAddress = broadcastAddress;
        this.networkPrefixLength = networkPrefixLength;
        return this;
    }

    public IpNetworkBuilder withReuseAddress(boolean reuseAddress) {
        this.reuseAddress = reuseAddress;
        return this;
    }

    public IpNetwork build() {
        if (port < 0 || port > 0xFFFF) {
            throw new IllegalArgumentException("Illegal port: " + port);
        }
        // The reuseAddress flag is not passed on, so it has no effect in this stub; in BACnet4J
        // the built network sets address reuse on its socket.
        return new IpNetwork(localBindAddress, port, localNetworkNumber, broadcastAddress, networkPrefixLength);
    }
}
