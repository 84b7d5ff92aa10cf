/*
 * Listens for gateway announcements sent to a multicast group and turns each newly seen one into a
 * GatewayInfoBean. Every scheduled run joins the group on each multicast-capable interface, waits
 * up to ten seconds for one datagram, leaves the group and parses the semicolon-separated message.
 * A gateway is returned only if it is absent from the recent and multicast maps supplied by the
 * caller, not masked and not returned before; otherwise the run yields null. Both maps must be set
 * through their setters before a message can be accepted, because gatewayFound reads them.
 */
package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;

public class MulticastReceiverService extends ScheduledService<GatewayInfoBean> {

    private static final LaunchLogger logger = LaunchLogger.newBuilder().build(MulticastReceiverService.class);
    private String multicastAddr;
    private int receivePort;
    /**
     * Both maps stay null until their setters are called.
     */
    private volatile Map<String, GatewayInfoBean> recentGateways;
    private volatile Map<String, GatewayInfoBean> multicastGateways;
    private volatile List<String> multicastMaskList;
    /**
     * Addresses this service has already returned. The list only grows, so each gateway is
     * returned at most once in the service's lifetime.
     */
    private volatile List<String> matchedGateways;
    /**
     * Guards parsing together with the check-then-add on matchedGateways, so two runs cannot both
     * return the same new gateway.
     */
    private final Object lock = new Object();

    public MulticastReceiverService(String multicastAddr, int receivePort) {
        this.multicastMaskList = new ArrayList<>();
        this.multicastAddr = multicastAddr;
        this.receivePort = receivePort;
        this.matchedGateways = new ArrayList<>();
        logger.debugf("Starting multicast receiver");
    }

    /**
     * Returns true only for a non-empty address missing from both maps, the mask list and
     * matchedGateways. If either map is still unset, the lookup throws a NullPointerException,
     * which the task's catch logs before returning null.
     */
    private synchronized boolean gatewayFound(String theGateway) {
        // Check recents first
        var alreadyExists = this.recentGateways.get(theGateway) != null
            || this.multicastGateways.get(theGateway) != null;
        var isGatewayMasked = this.multicastMaskList.contains(theGateway);

        return !isGatewayMasked && !alreadyExists
            && !theGateway.isEmpty() && !matchedGateways.contains(theGateway);
    }

    @Override
    protected Task<GatewayInfoBean> createTask() {
        return new Task<>() {
            @Override
            protected GatewayInfoBean call() {
                // A fresh socket bound to receivePort is opened for each run and closed when the
                // run ends.
                try (MulticastSocket socket = new MulticastSocket(receivePort)) {
                    var address = new InetSocketAddress(multicastAddr, receivePort);
                    // Holds the Base64 form of every local address, with any %scope suffix of an
                    // IPv6 address stripped, so it can be compared with the message's third field.
                    var ipAddresses = new ArrayList<String>();
                    // Interfaces that joined the multicast group
                    var usedIfs = new ArrayList<NetworkInterface>();

                    // Join this address's multicast group
                    Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
                    while (ifs.hasMoreElements()) {
                        var networkInterface = ifs.nextElement();
                        // Add hashed IPs to list for client matching
                        ipAddresses.addAll(
                                networkInterface.getInterfaceAddresses()
                                        .stream()
                                        .map(s -> hashIpAddress(
                                                s.getAddress().getHostAddress().split(
                                                        "%")[0]))
                                        .collect(Collectors.toList()));

                        // If joining fails on an interface, the failure is only logged and the
                        // interface is skipped. Only interfaces that joined are recorded, so the
                        // group is left on exactly those.
                        if (networkInterface.supportsMulticast()) {
                            try {
                                socket.joinGroup(address, networkInterface);
                                usedIfs.add(networkInterface);
                            } catch (SocketException e) {
                                logger.tracef(networkInterface
                                                .getDisplayName(),
                                        e);
                            }
                        }
                    }

                    // Blocks for up to the ten-second socket timeout and returns null if nothing
                    // arrives.
                    var received = getMulticastMessage(socket);

                    // Leave this address's multicast group
                    for (var networkInterface : usedIfs) {
                        socket.leaveGroup(address,
                                networkInterface);
                    }

                    // A message was received before the timeout
                    if (received != null) {
                        received = received.trim();
                        var receivedParts = received.split(";");
                        synchronized (lock) {
                            // Find out if matched by client ip as well
                            boolean clientMatch = false;
                            // The client IP field is optional, so a two-field message leaves
                            // clientMatch false.
                            if (receivedParts.length >= 3) {
                                var clientIpAddress = receivedParts[2];
                                if (ipAddresses.contains(clientIpAddress)) {
                                    logger.infof("Matching client IP found, setting default gateway");
                                    clientMatch = true;
                                }
                            }

                            // For a message "A;B;C", A is the gateway address, B the platform name
                            // and C the encoded client IP. A message without a semicolon makes the
                            // receivedParts[1] read below throw, and the catch turns that into a
                            // null result.
                            var foundAddress = GatewayAddress.parseMulticast(receivedParts[0]).toString();
                            if (gatewayFound(foundAddress)) {
                                logger.tracef("Found gateway: %s", foundAddress);
                                var gateway = new GatewayInfoBean(foundAddress);
                                gateway.setPlatformName(receivedParts[1]);
                                gateway.setSourceClientMatch(clientMatch);
                                // Recorded so that later announcements from the same gateway are
                                // ignored.
                                matchedGateways.add(foundAddress);
                                return gateway;
                            } else {
                                logger.tracef("SocketThread received valid response. Gateway was previously found.");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure during the run is logged at trace level and yields null rather
                    // than failing the service.
                    logger.tracef("Exception receiving packets on multicast socket.", e);
                }
                return null;
            }
        };
    }

    /**
     * A masked address is compared against the normalized address string built from the message.
     */
    public void addMulticastMask(String address) {
        this.multicastMaskList.add(address);
    }

    public void setRecentGateways(Map<String, GatewayInfoBean> recentGateways) {
        this.recentGateways = recentGateways;
    }

    public void setMulticastGateways(Map<String, GatewayInfoBean> multicastGateways) {
        this.multicastGateways = multicastGateways;
    }

    private String hashIpAddress(String rawIpAddress) {
        return new String(Base64.getEncoder().encode(rawIpAddress.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
    }

    private String getMulticastMessage(MulticastSocket socket) {
        // Datagrams longer than 256 bytes are cut off at the buffer size.
        var buf = new byte[256];
        var packet = new DatagramPacket(buf, buf.length);

        try {
            logger.tracef("Socket is waiting to receive multicast...");
            // After ten seconds receive throws a timeout exception, which the catch below handles.
            socket.setSoTimeout(10000);
            socket.receive(packet);
            // The whole buffer is decoded, not just the packet's length, and trim removes the
            // trailing zero bytes of a short message because NUL sorts below space.
            return new String(packet.getData(), "UTF-8").trim();
        } catch (IOException e) {
            // Timeouts are logged at trace level, messages containing "closed" are not logged at
            // all, and other errors are logged as errors. Every IOException path returns null.
            if (e.getMessage() != null) {
                if (e.getMessage().contains("timed out")) {
                    logger.tracef("Multicast receive timed out", e);
                } else if (!e.getMessage().contains("closed")) {
                    logger.errorf("IOException thrown when attempting to receive a socket message:", e);
                }
            }
            return null;
        }
    }
}
