// Stands in for com.garvozo.metro.impl.protocol.websocket.WebSocketFactory of the gateway network library.
package com.garvozo.metro.impl.protocol.websocket;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.RemoteSystemIdURL;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionFactory;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.common.ConnectionStateListener;
import com.garvozo.metro.impl.protocol.websocket.servlet.ServletInstallExternal;
import com.garvozo.metro.impl.protocol.websocket.servlet.UnavailableServlet;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The factory of websocket connections between gateways. This build carries no websocket
 * transport: an outgoing connection is made and registered, but it never reaches its gateway and
 * stays Faulted, and the network endpoint answers every request as unavailable.
 */
public class WebSocketFactory implements ConnectionFactory {
    public static final String SERVLET_NAME = "gateway-network";
    private static final String NO_TRANSPORT = "This gateway has no gateway network transport";

    private final Map<RemoteSystemId, Connection> outgoing = new ConcurrentHashMap<>();
    private final MetricRegistry internalMetrics = new MetricRegistry();
    private volatile String localSystemId = "";

    public static List<ServletInstallExternal> getRequiredServletsExternal() {
        return List.of(new ServletInstallExternal(SERVLET_NAME, UnavailableServlet.class));
    }

    public static List<ServletInstallExternal> getDummyServletsExternal() {
        return List.of(new ServletInstallExternal(SERVLET_NAME, UnavailableServlet.class));
    }

    @Override
    public void initialize(Properties properties) {
        localSystemId = properties.getProperty("local.system.id", "");
    }

    public String getLocalSystemId() {
        return localSystemId;
    }

    public void updateLocalSystemId(String localSystemId) {
        this.localSystemId = localSystemId;
    }

    /**
     * The counters and gauges of the connections.
     */
    public MetricRegistry getInternalMetricRegistry() {
        return internalMetrics;
    }

    @Override
    public Connection createConnection(Properties properties) {
        String target = properties.getProperty("url");
        if (target == null) {
            target = "%s://%s:%s".formatted("true".equalsIgnoreCase(properties.getProperty("useSSL")) ? "wss" : "ws",
                properties.getProperty("host", ""), properties.getProperty("port", ""));
        }
        OutgoingConnection connection = new OutgoingConnection(new RemoteSystemIdURL(target), properties);
        outgoing.put(connection.getId(), connection);
        internalMetrics.counter("gateway-network.faults.%s".formatted(connection.getId().id)).inc();
        for (String gauge : List.of("pendingUploads", "pendingUploadsMax", "pendingDownloads", "pendingDownloadsMax")) {
            internalMetrics.gauge("gateway-network.%s.%s".formatted(gauge, connection.getId().id), () -> () -> 0.0);
        }
        ConnectionFactoryRegistry.get().fireConnectionCreated(connection);
        return connection;
    }

    public Optional<Connection> getOutgoingConnection(RemoteSystemId id) {
        return Optional.ofNullable(outgoing.get(id));
    }

    @Override
    public void destroyConnection(RemoteSystemId connectionId, String reason) {
        Connection connection = outgoing.remove(connectionId);
        if (connection != null) {
            connection.shutdown(false, reason);
            internalMetrics.removeMatching((name, metric) -> name.endsWith("." + connectionId.id));
            ConnectionFactoryRegistry.get().fireConnectionDestroyed(connectionId, reason);
        }
    }

    @Override
    public void deInitialize() {
        for (RemoteSystemId id : List.copyOf(outgoing.keySet())) {
            destroyConnection(id, "Connection factory shut down");
        }
    }

    private static final class OutgoingConnection implements Connection {
        private final RemoteSystemId id;
        private final Properties properties;
        private final List<ConnectionStateListener> listeners = new CopyOnWriteArrayList<>();
        private volatile ConnectionEvent.ConnectStatus status = ConnectionEvent.ConnectStatus.Faulted;

        OutgoingConnection(RemoteSystemId id, Properties properties) {
            this.id = id;
            this.properties = properties;
        }

        @Override
        public RemoteSystemId getId() {
            return id;
        }

        @Override
        public ConnectionEvent.ConnectStatus getStatus() {
            return status;
        }

        @Override
        public Direction getDirection() {
            return Direction.Outgoing;
        }

        @Override
        public String getProperty(String key) {
            return "last.error".equals(key) && status == ConnectionEvent.ConnectStatus.Faulted
                ? NO_TRANSPORT : properties.getProperty(key);
        }

        @Override
        public void shutdown(boolean restart, String reason) {
            ConnectionEvent.ConnectStatus old = status;
            status = restart ? ConnectionEvent.ConnectStatus.Faulted : ConnectionEvent.ConnectStatus.Shutdown;
            ConnectionEvent event = new ConnectionEvent(this, old, status, reason);
            listeners.forEach(l -> l.connectionChanged(event));
        }

        @Override
        public void addConnectionStateListener(ConnectionStateListener listener) {
            listeners.add(listener);
        }

        @Override
        public void removeConnectionStateListener(ConnectionStateListener listener) {
            listeners.remove(listener);
        }
    }
}
