// Stands in for com.garvozo.metro.impl.CentralManagerImpl of the gateway network library.
package com.garvozo.metro.impl;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.RouteChangeListener;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerListener;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServerStatus;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.ex.AccessDeniedException;
import com.garvozo.metro.api.security.SecurityContext;
import com.garvozo.metro.api.security.SecurityManager;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.common.ConnectionRemovedListener;
import com.garvozo.metro.impl.broadcast.BroadcastEventDispatcher;
import com.garvozo.metro.impl.services.RedundancyService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The network manager of a gateway: its own server, the servers it knows, the connections
 * registered with it, its intents and services. Messages and service calls to this gateway itself
 * are delivered here; other gateways are reached only through connections.
 */
public class CentralManagerImpl implements CentralManager, ConnectionFactoryRegistry.ConnectionLifecycleListener {
    private static final Logger LOG = LoggerFactory.getLogger("GatewayNetwork.CentralManager");

    private final SecurityManager securityManager;
    private final MetricRegistry metricRegistry;
    private final ConnectionRemovedListener removedListener;
    private final Map<ServerId, Server> servers = new ConcurrentHashMap<>();
    private final Map<String, Intent<?, ?>> intents = new ConcurrentHashMap<>();
    private final Map<RemoteSystemId, ConnectionWatcher> connections = new ConcurrentHashMap<>();
    private final List<ServerListener> serverListeners = new CopyOnWriteArrayList<>();
    private final Map<ServerId, List<ServerListener>> serverListenersByServer = new ConcurrentHashMap<>();
    private final List<RouteChangeListener> routeListeners = new CopyOnWriteArrayList<>();
    private final RouteManager routeManager = new RouteManager();
    private final MessageStatTracker statTracker = new MessageStatTracker();
    private final LocalServiceManager serviceManager;
    private final BroadcastEventDispatcher broadcastEventDispatcher;
    private volatile ServerId localId;
    private volatile ServerId.ActivityLevel activityLevel = ServerId.ActivityLevel.Active;
    private volatile boolean proxyAllowIntercepts;
    private volatile ExecutorService executor;

    public CentralManagerImpl(ServerId localId, SecurityManager securityManager, MetricRegistry metricRegistry,
                              ConnectionRemovedListener removedListener) {
        this.localId = Objects.requireNonNull(localId);
        this.securityManager = securityManager;
        this.metricRegistry = metricRegistry;
        this.removedListener = removedListener;
        this.serviceManager = new LocalServiceManager(this);
        this.broadcastEventDispatcher = new BroadcastEventDispatcher(this::getConnectedRemoteServers);
        servers.put(localId, new Server(this, localId));
    }

    public void startup() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "gateway-network-local");
                t.setDaemon(true);
                return t;
            });
        }
        serviceManager.registerService(RedundancyService.class, (RedundancyService) () -> activityLevel);
        fireServerState(localId, ServerState.Connected);
    }

    public void shutdown() {
        serviceManager.unregisterService(RedundancyService.class);
        servers.values().forEach(Server::shutdown);
        ExecutorService e = executor;
        executor = null;
        if (e != null) {
            e.shutdown();
        }
    }

    ExecutorService getExecutor() {
        ExecutorService e = executor;
        if (e == null) {
            throw new IllegalStateException("The gateway network manager is not started");
        }
        return e;
    }

    MessageStatTracker getStatTracker() {
        return statTracker;
    }

    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    public RouteManager getRouteManager() {
        return routeManager;
    }

    /**
     * Whether service calls passed on through this gateway may be intercepted by it.
     */
    public void setProxyAllowIntercepts(Boolean allow) {
        this.proxyAllowIntercepts = Boolean.TRUE.equals(allow);
    }

    public boolean isProxyAllowIntercepts() {
        return proxyAllowIntercepts;
    }

    public void updateActivityLevel(ServerId.ActivityLevel level) {
        this.activityLevel = level;
    }

    public ServerId.ActivityLevel getRedundancyActivityLevel() {
        return activityLevel;
    }

    /**
     * Changes the id of this gateway: its server is known under the new id from now on.
     */
    public void updateServerId(ServerId newId) {
        ServerId old = localId;
        if (old.equals(newId)) {
            return;
        }
        Server oldServer = servers.remove(old);
        if (oldServer != null) {
            oldServer.shutdown();
        }
        localId = newId;
        servers.put(newId, new Server(this, newId));
        fireServerState(old, ServerState.NotDefined);
        fireServerState(newId, ServerState.Connected);
    }

    @Override
    public ServerId getServerAddress() {
        return localId;
    }

    @Override
    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    @Override
    public ServerState getServerState(ServerId server) {
        Server s = servers.get(server);
        return s == null ? ServerState.NotDefined : s.getState();
    }

    @Override
    public List<ServerStatus> getServerStatus() {
        List<ServerStatus> status = new ArrayList<>();
        for (Server s : servers.values()) {
            ConnectionWatcher cw = getConnectionForServer(s.getServerAddress());
            status.add(ServerStatus.of(s.getServerAddress(), cw == null ? null : cw.getId(), s.getState()));
        }
        return status;
    }

    @Override
    public List<ServerId> getKnownServers() {
        return new ArrayList<>(servers.keySet());
    }

    @Override
    public ServerInterface getServer(ServerId server) {
        return servers.computeIfAbsent(server, id -> {
            Server s = new Server(this, id);
            executorOrInline(() -> fireServerState(id, s.getState()));
            return s;
        });
    }

    private void executorOrInline(Runnable r) {
        ExecutorService e = executor;
        if (e != null) {
            e.execute(r);
        } else {
            r.run();
        }
    }

    @Override
    public ServerInterface getServerIfKnown(ServerId server) {
        return servers.get(server);
    }

    public Optional<Date> getLastCommTime(ServerId server) {
        ConnectionWatcher cw = getConnectionForServer(server);
        return cw == null ? Optional.empty() : cw.getLastCommTime();
    }

    public void registerConnection(Connection connection) {
        ConnectionWatcher old = connections.put(connection.getId(), new ConnectionWatcher(this, connection));
        if (old != null) {
            old.dispose();
        }
        routesChanged();
    }

    @Override
    public void unregisterConnection(RemoteSystemId connectionId, boolean restart, String reason) {
        ConnectionWatcher cw = connections.remove(connectionId);
        if (cw == null) {
            return;
        }
        cw.dispose();
        LOG.debug("Connection '{}' unregistered: {}", connectionId, reason);
        ServerId remote = cw.getRemoteServerAddress();
        if (remote != null && servers.containsKey(remote)) {
            fireServerState(remote, getServerState(remote));
        }
        if (!restart && removedListener != null) {
            removedListener.onConnectionRemoved(connectionId, cw.getDirection());
        }
        routesChanged();
    }

    public Collection<ConnectionWatcher> getConnections() {
        return List.copyOf(connections.values());
    }

    public Optional<ConnectionWatcher> getConnection(RemoteSystemId connectionId) {
        return Optional.ofNullable(connections.get(connectionId));
    }

    /**
     * The running connection that leads to the server, or null.
     */
    public ConnectionWatcher getConnectionForServer(ServerId server) {
        for (ConnectionWatcher cw : connections.values()) {
            if (server.equals(cw.getRemoteServerAddress()) && cw.getState() == ConnectionEvent.ConnectStatus.Running) {
                return cw;
            }
        }
        return null;
    }

    @Override
    public ServerId getServerNameForConnection(RemoteSystemId connectionId) {
        ConnectionWatcher cw = connections.get(connectionId);
        return cw == null ? null : cw.getRemoteServerAddress();
    }

    void connectionStatusChanged(ConnectionWatcher cw) {
        ServerId remote = cw.getRemoteServerAddress();
        if (remote != null) {
            getServer(remote);
            fireServerState(remote, getServerState(remote));
        }
        routesChanged();
    }

    private Collection<ServerId> getConnectedRemoteServers() {
        List<ServerId> connected = new ArrayList<>();
        for (Server s : servers.values()) {
            if (!s.getServerAddress().equals(localId) && s.getState() == ServerState.Connected) {
                connected.add(s.getServerAddress());
            }
        }
        return connected;
    }

    @Override
    public void connectionCreated(Connection connection) {
        registerConnection(connection);
    }

    @Override
    public void connectionDestroyed(RemoteSystemId connectionId, String reason) {
        unregisterConnection(connectionId, false, reason);
    }

    @Override
    public void registerIntent(Intent<?, ?> intent) {
        intents.put(intent.getName(), intent);
        if (securityManager != null) {
            securityManager.registerEntity(intent.getClass());
        }
    }

    @SuppressWarnings("rawtypes")
    public Optional<Intent> retrieveIntent(String intentName) {
        return Optional.ofNullable(intentName == null ? null : intents.get(intentName));
    }

    @Override
    public void unregisterIntent(String intentName) {
        Intent<?, ?> intent = intents.remove(intentName);
        if (intent != null && securityManager != null) {
            securityManager.unregisterEntity(intent.getClass());
        }
    }

    @Override
    public void addServerListener(ServerListener listener) {
        serverListeners.add(listener);
    }

    public void addServerListener(ServerId server, ServerListener listener) {
        serverListenersByServer.computeIfAbsent(server, s -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @Override
    public void removeServerListener(ServerListener listener) {
        serverListeners.remove(listener);
    }

    public void removeServerListener(ServerId server, ServerListener listener) {
        List<ServerListener> l = serverListenersByServer.get(server);
        if (l != null) {
            l.remove(listener);
        }
    }

    private void fireServerState(ServerId server, ServerState state) {
        for (ServerListener l : serverListeners) {
            l.serverStateChanged(server, state);
        }
        for (ServerListener l : serverListenersByServer.getOrDefault(server, List.of())) {
            l.serverStateChanged(server, state);
        }
    }

    public void addRouteChangeListener(RouteChangeListener listener) {
        routeListeners.add(listener);
    }

    public void removeRouteChangeListener(RouteChangeListener listener) {
        routeListeners.remove(listener);
    }

    private void routesChanged() {
        Collection<ServerId> reachable = getConnectedRemoteServers();
        routeListeners.forEach(l -> l.routesChanged(reachable));
    }

    public BroadcastEventDispatcher getBroadcastEventDispatcher() {
        return broadcastEventDispatcher;
    }

    /**
     * The context of a call made on this gateway to itself: the source is this gateway, over a
     * secure, direct link.
     */
    SecurityContext localSecurityContext() {
        SecurityContext ctx = new SecurityContext();
        ctx.put("src_id", localId.toDescriptiveString());
        ctx.put("src_hostname", "localhost");
        ctx.put("src_ip", "127.0.0.1");
        ctx.put("sec_conn", "true");
        ctx.put("proxy_hops", 0);
        return ctx;
    }

    void checkAccess(Class<?> entityClass, Method method) throws AccessDeniedException {
        if (securityManager != null) {
            securityManager.checkAccess(localSecurityContext(), entityClass, method);
        }
    }

    void registerEntity(Class<?> entityClass) {
        if (securityManager != null) {
            securityManager.registerEntity(entityClass);
        }
    }

    void unregisterEntity(Class<?> entityClass) {
        if (securityManager != null) {
            securityManager.unregisterEntity(entityClass);
        }
    }

    /**
     * The state of the manager as JSON: this gateway, the known servers, connections, intents and
     * services.
     */
    public JsonObject getDiagnosticDump() {
        JsonObject dump = new JsonObject();
        dump.addProperty("localServer", localId.toDescriptiveString());
        dump.addProperty("activityLevel", activityLevel.name());
        dump.addProperty("maxProxyDepth", routeManager.getMaxProxyDepth());
        JsonArray serverArray = new JsonArray();
        for (ServerStatus status : getServerStatus()) {
            JsonObject s = new JsonObject();
            s.addProperty("server", status.getServerId().toDescriptiveString());
            s.addProperty("state", status.getState().name());
            s.addProperty("connection", status.getConnectionId() == null ? null : status.getConnectionId().toString());
            serverArray.add(s);
        }
        dump.add("servers", serverArray);
        JsonArray connectionArray = new JsonArray();
        for (ConnectionWatcher cw : connections.values()) {
            JsonObject c = new JsonObject();
            c.addProperty("id", cw.getId().toString());
            c.addProperty("direction", cw.getDirection().name());
            c.addProperty("status", cw.getStatus().name());
            connectionArray.add(c);
        }
        dump.add("connections", connectionArray);
        JsonArray intentArray = new JsonArray();
        intents.keySet().stream().sorted().forEach(intentArray::add);
        dump.add("intents", intentArray);
        JsonArray serviceArray = new JsonArray();
        serviceManager.getServiceNames().stream().sorted().forEach(serviceArray::add);
        dump.add("services", serviceArray);
        return dump;
    }
}
