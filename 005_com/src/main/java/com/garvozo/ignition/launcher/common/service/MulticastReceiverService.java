package com.garvozo.ignition.launcher.common.service;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;

/**
 * Scheduled task that listens for incoming multicast messages informing of available gateways, and reports them
 * if they are not already known, masked or previously found.
 */
public class MulticastReceiverService extends ScheduledService<GatewayInfoBean> {

    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(MulticastReceiverService.class);

    /**
     * Shared by every instance of this service. A cached pool creates threads on demand and reuses
     * idle ones, so several receive tasks can run at once.
     */
    private static final ExecutorService EXECUTOR_SERVICE =
            Executors.newCachedThreadPool(new DaemonThreadFactory("multicast-receiver-service-thread-%s"));
    private static final Base64.Encoder ENCODER = Base64.getEncoder();
    /**
     * Read once when the class loads. It is true only when the system property
     * "multicast.socket.logging" is "true", ignoring case. Every socket-failure log line below
     * depends on it.
     */
    private static final boolean LOG_SOCKET_EXCEPTIONS = Boolean.getBoolean("multicast.socket.logging");

    /** Previously found and removed gateways */
    private final Map<String, GatewayInfoBean> recentGateways;
    /** Map of gateways stored and discovered via multicast */
    private final Map<String, GatewayInfoBean> multicastGateways;

    private final List<String> multicastMaskList = new ArrayList<>();
    /**
     * Addresses this instance has already reported. Read and appended only while holding lock, so
     * each address is returned at most once even when tasks overlap.
     */
    private final List<String> matchedGateways = new ArrayList<>();

    /**
     * Base64 forms of every address on the multicast interfaces. They are compared as text against
     * the third field of a received message.
     */
    private final List<String> localIpAddresses;
    private final List<NetworkInterface> multicastInterfaces;
    /** Socket to listen for waiting multicast messages */
    private final MulticastSocket socket;

    private final InetSocketAddress socketAddress;

    /**
     * Guards both the socket receive and the gateway bookkeeping. Because the receive happens
     * under it, only one task reads from the socket at a time.
     */
    private final Object lock = new Object();

    /**
     * Interfaces and local addresses are captured once, here, so interfaces that change later are
     * not seen. If socket creation fails, socket stays null and every task returns null.
     */
    public MulticastReceiverService(
            String multicastAddr,
            int receivePort,
            Map<String, GatewayInfoBean> recentGateways,
            Map<String, GatewayInfoBean> multicastGateways
    ) {
        this.recentGateways = recentGateways;
        this.multicastGateways = multicastGateways;

        this.multicastInterfaces = getMulticastInterfaces();
        this.localIpAddresses = getMulticastAddresses(multicastInterfaces);

        this.socketAddress = new InetSocketAddress(multicastAddr, receivePort);
        this.socket = createSocket(receivePort, socketAddress, multicastInterfaces);

        setExecutor(EXECUTOR_SERVICE);
    }

    /**
     * Leaving each group may fail per interface; those failures are only logged. Closing the
     * socket makes a receive blocked in another task throw an IOException, which
     * getMulticastMessage turns into null.
     */
    public void destroy() {
        if (socket == null) {
            cancel();
            return;
        }

        for (NetworkInterface networkInterface : multicastInterfaces) {
            try {
                socket.leaveGroup(socketAddress, networkInterface);
            } catch (IOException e) {
                if (LOG_SOCKET_EXCEPTIONS) {
                    LOGGER.debugf("Unable to leave socket group %s", socketAddress.getHostString(), e);
                }
            }
        }
        socket.close();
        cancel();
    }

    @Override
    protected Task<GatewayInfoBean> createTask() {
        return new GatewayInfoTask();
    }

    public void addMulticastMask(String address) {
        multicastMaskList.add(address);
    }

    /**
     * Checks if this discovered gateway has already been found/has been previously removed
     *
     * @param theGateway the received gateway info
     * @return true if the gateway is new and not previously saved, removed, masked or empty
     */
    private boolean gatewayFound(String theGateway) {
        // A key that maps to a null value counts as absent.
        boolean alreadyExists = recentGateways.get(theGateway) != null
                || multicastGateways.get(theGateway) != null;

        boolean isGatewayMasked = multicastMaskList.contains(theGateway);

        return !isGatewayMasked
                && !alreadyExists
                && !theGateway.isEmpty()
                && !matchedGateways.contains(theGateway);
    }

    /**
     * Receives the multicast message if a gateway is broadcasting a heartbeat
     *
     * @param socket the socket to receive a multicast packet on
     * @return the entire message sent from the gateway, or null if no message was received
     */
    private String getMulticastMessage(MulticastSocket socket) {
        // Datagrams longer than 256 bytes are cut at 256. getData returns the whole buffer, so a
        // shorter message is followed by zero bytes. trim() removes them because '\0' sorts below
        // a space.
        final byte[] buf = new byte[256];
        final DatagramPacket packet = new DatagramPacket(buf, buf.length);

        try {
            LOGGER.tracef("Socket is waiting to receive multicast...");

            // The timeout surfaces as an IOException and yields null. This bounds how long a task
            // holds lock and lets the scheduled service run again.
            socket.setSoTimeout(10_000); // let the call timeout after 10 seconds
            socket.receive(packet);
            return new String(packet.getData(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            if (e.getMessage() != null && LOG_SOCKET_EXCEPTIONS) {
                if (e.getMessage().contains("timed out")) {
                    LOGGER.tracef("Multicast receive timed out", e);
                } else if (!e.getMessage().contains("closed")) {
                    // If socket was closed the destroy method has been called and there's no need to log this error
                    LOGGER.errorf("IOException thrown when attempting to receive a socket message:", e);
                }
            }
            // Every receive failure, including a timeout or a closed socket, reports "no message".
            return null;
        }
    }

    /**
     * Messages are ';'-separated. Field index 2 carries the encoded client address. A message with
     * fewer than three fields never matches.
     */
    private boolean checkClientMatch(String[] receivedParts) {
        if (receivedParts != null && receivedParts.length >= 3) {
            final String clientIpAddress = receivedParts[2];
            // Check if the address packaged in the message matches any of our local IP addresses
            if (localIpAddresses.contains(clientIpAddress)) {
                LOGGER.infof(
                        "Matching client IP found, setting default gateway");
                return true;
            }
        }
        return false;
    }

    /**
     * Encodes the IP address into a basic form to exchange with the ignition client
     *
     * @param rawIpAddress the raw address of a found interface
     * @return the address encoded and ready for string comparison
     */
    private static String hashIpAddress(String rawIpAddress) {
        return new String(ENCODER.encode(rawIpAddress.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /**
     * This method finds all interfaces on the machine that are marked as supporting multicast
     *
     * @return list of all multicast supporting interfaces
     */
    private static List<NetworkInterface> getMulticastInterfaces() {
        final List<NetworkInterface> multicastInterfaces = new ArrayList<>();
        final Enumeration<NetworkInterface> interfaces;

        try {
            // Interfaces are not filtered by whether they are up.
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (Exception e) {
            LOGGER.warnf("Multicast Receiver Service failed to enumerate Network Interfaces", e);
            // With no interfaces, no group is joined and no local address can match, but the
            // socket is still created.
            return Collections.emptyList();
        }

        while (interfaces.hasMoreElements()) {
            NetworkInterface networkInterface = interfaces.nextElement();
            try {
                // Some interfaces don't support multicast, and others have no interface addresses
                if (networkInterface.supportsMulticast() && !networkInterface.getInterfaceAddresses().isEmpty()) {
                    multicastInterfaces.add(networkInterface);
                }
            } catch (SocketException ignored) {}
        }

        return Collections.unmodifiableList(multicastInterfaces);
    }

    /**
     * Translate a list of multicast NetworkInterface objects to a list of encoded interface addresses
     *
     * @param networkInterfaces list of multicast interfaces
     * @return list of encoded addresses on multicast interfaces
     */
    private static List<String> getMulticastAddresses(List<NetworkInterface> networkInterfaces) {
        final List<String> ipAddresses = new ArrayList<>();

        for (NetworkInterface networkInterface : networkInterfaces) {
            final List<String> adapterAddresses = networkInterface
                    .getInterfaceAddresses()
                    .stream()
                    .map(s -> hashIpAddress(s.getAddress().getHostAddress().split("%")[0]))
                    .toList();

            if (adapterAddresses.isEmpty()) {
                continue;
            }

            ipAddresses.addAll(adapterAddresses);
        }

        return Collections.unmodifiableList(ipAddresses);
    }

    /**
     * Creates a socket that joins a multicast group
     *
     * @param port                the port to bind the socket to
     * @param address             the address of the multicast group
     * @param multicastInterfaces all network interfaces capable supporting multicast
     * @return a multicast socket, or null if the socket could not be created
     */
    private static MulticastSocket createSocket(
            int port,
            InetSocketAddress address,
            List<NetworkInterface> multicastInterfaces
    ) {
        try {
            // Binds the port on all local addresses. Per-interface join failures are ignored, so
            // the returned socket may have joined no group at all.
            final MulticastSocket mSocket = new MulticastSocket(port);

            for (NetworkInterface networkInterface : multicastInterfaces) {
                try {
                    mSocket.joinGroup(address, networkInterface);
                } catch (SocketException e) {
                    if (LOG_SOCKET_EXCEPTIONS) {
                        LOGGER.tracef(networkInterface.getDisplayName(), e);
                    }
                }
            }
            return mSocket;
        } catch (Exception e) {
            // There are plenty of situations where this could fail. To name a few:
            // The port is in use by another service, the interface is blocked, the machine is offline, etc.
            // Ultimately it's not a critical failure and this should be logged at the trace level.
            LOGGER.tracef("Exception receiving packets on multicast socket.", e);
            return null;
        }
    }

    /**
     * Task to listen for incoming multicast heartbeat messages from ignition gateways on the Network.
     */
    private class GatewayInfoTask extends Task<GatewayInfoBean> {

        @Override
        protected GatewayInfoBean call() {
            try {
                String received;
                synchronized (lock) {
                    received = socket == null ? null : getMulticastMessage(socket);
                }
                if (received == null) {
                    return null;
                }
                received = received.trim();
                final String[] receivedParts = received.split(";");
                // Field 0 is the gateway address. Any parse failure is caught below and yields
                // null.
                final String foundAddress = GatewayAddress.parseMulticast(receivedParts[0]).toString();

                // Done outside the lock because localIpAddresses never changes after construction.
                final boolean clientMatch = checkClientMatch(receivedParts);

                final GatewayInfoBean bean;
                synchronized (lock) {
                    // Check this discovered address for a few simple conditions
                    if (!gatewayFound(foundAddress)) {
                        LOGGER.tracef("SocketThread received valid response. Gateway was previously found.");
                        return null;
                    }

                    LOGGER.tracef("Found gateway: %s", foundAddress);
                    bean = new GatewayInfoBean(foundAddress);
                    // A message without a second field throws here, before the address is added to
                    // matchedGateways, so a later well-formed message can still report it.
                    bean.setPlatformName(receivedParts[1]);

                    bean.setSourceClientMatch(clientMatch);

                    /*
                     * Remember the gateway inside the lock so that concurrent tasks do not report it twice.
                     */
                    matchedGateways.add(foundAddress);
                }
                return bean;
            } catch (Exception e) {
                // Malformed messages end here and produce a null result instead of failing the
                // service.
                LOGGER.tracef("Exception receiving packets on multicast socket.", e);
                return null;
            }
        }
    }
}
