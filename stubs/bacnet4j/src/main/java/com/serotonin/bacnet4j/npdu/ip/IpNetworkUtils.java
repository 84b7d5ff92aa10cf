// Stand-in for com.serotonin.bacnet4j.npdu.ip.IpNetworkUtils of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.npdu.ip;

import com.serotonin.bacnet4j.type.constructed.Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** Turns IP addresses into BACnet addresses. */
public final class IpNetworkUtils {
    private IpNetworkUtils() {
    }

    /** The local-network BACnet address of an IPv4 host and UDP port: its 4 address bytes, then the port. */
    public static Address toAddress(String host, int port) {
        byte[] ip;
        try {
            ip = InetAddress.getByName(host).getAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Unknown host: " + host, e);
        }
        if (ip.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + host);
        }
        byte[] mac = new byte[] {ip[0], ip[1], ip[2], ip[3], (byte) (port >> 8), (byte) port};
        return new Address(0, mac);
    }
}
