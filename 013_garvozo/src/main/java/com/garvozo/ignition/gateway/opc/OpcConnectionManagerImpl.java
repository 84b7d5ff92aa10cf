/*
 * Keeps the gateway's OPC connections in step with their configuration resources: it registers the
 * resource type, builds one live connection per resource (or a faulted placeholder), and routes
 * reads, writes and browses to a connection by server name or alias. setup must run first, then
 * startup, which starts the resource handler, schedules a one-second system-tag refresh and
 * watches redundancy role changes; shutdown undoes these. Resource callbacks, the redundancy
 * listener, the tag refresh and client calls all share the ConnectionMap, whose methods are
 * synchronized. Each connection also gets two health checks and three system tags keyed by its
 * resource name.
 */
package com.garvozo.ignition.gateway.opc;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ImmutableExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ModifiedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.util.GroupMapCollate;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class OpcConnectionManagerImpl implements OpcConnectionManager {

    private final LoggerEx logger = LoggerEx.newBuilder().build("Gateway.OpcConnectionManager");
    private final OpcSystemTags systemTags = new OpcSystemTags();
    /**
     * Live connections keyed by resource name, with an alias index; every lookup in this class
     * goes through it, so a server name given by a caller may be either a name or an alias.
     */
    private final ConnectionMap connectionMap = new ConnectionMap();

    /**
     * Null before setup and again after shutdown; shutdown checks it, so a second shutdown only
     * logs.
     */
    private IgnitionGateway context;
    private OpcSubscriptionModel subscriptionModel;
    private RedundancyStateListener redundancyStateListener;
    private OpcConnectionResourceHandler resourceHandler;
    /**
     * Built in setup from the module manager; createAndStartConnection resolves each config's type
     * against it to find the factory for the connection.
     */
    private ExtensionPointCollection<OpcConnectionExtensionPoint<?>> extensionPoints;

    public void setup(IgnitionGateway context) throws Exception {
        this.context = context;
        // One subscription model for the whole manager, handed to every connection the extension
        // points create.
        this.subscriptionModel = new OpcSubscriptionModel(context.getExecutorService());

        extensionPoints = ImmutableExtensionPointCollection.build(
            OpcConnectionExtensionPoint.RESOURCE_TYPE,
            context.getModuleManager()
        );

        // The status delegate registers health-check keys built with "%s" in place of a name, so
        // the pattern matches the per-connection keys registered in createAndStartConnection, e.g.
        // "connections.connection-%s.status" against "connections.connection-PLC1.status".
        ResourceTypeMeta<ExtensionPointConfig<OpcConnectionConfig, ?>> meta =
            ResourceTypeMeta.newExtensionPointBuilder(OpcConnectionConfig.class)
                .categoryName("OPC Connections")
                .resourceType(OpcConnectionExtensionPoint.RESOURCE_TYPE)
                .extensionPointCollection(extensionPoints)
                .buildRouteDelegate(routes -> {
                    routes.profileSchema(OpcConnectionConfig.class);
                    routes.openApiGroupName("Ignition Platform");
                    routes.openApiTagName("opc-connection");
                })
                .buildStatusDelegate(status -> {
                    status.instanceHealthCheck("status",
                        ConnectionStatusHealthCheck.key("%s"));
                    status.instanceHealthCheck("uptime",
                        ConnectionUptimeHealthCheck.key("%s"));
                })
                .buildEntityDelegate(b -> b
                    .includeInDiagnosticsOverview(true)
                    .includeInSectionOverview(true))
                .iconPath("/res/opc-ua/images/opc-connections.svg")
                .build();

        // The meta is registered before the handler is built from the same meta; the handler
        // delivers nothing until startup calls resourceHandler.startup().
        context.getConfigurationManager()
            .getResourceTypeMetaRegistry()
            .register(meta);

        resourceHandler = new OpcConnectionResourceHandler(context, meta);
    }

    public void startup() throws Exception {
        // System tags start before the resource handler, because the handler's initial and added
        // resources call systemTags.addConnection.
        systemTags.start(context.getTagManager().getSystemTags());
        resourceHandler.startup();

        // Runs systemTags.refresh every 1000 ms; the owner and task names must match the
        // unRegister call in shutdown.
        context.getExecutionManager().register(
            "OpcConnectionManager",
            "SystemTagsRefresh",
            systemTags,
            1_000,
            TimeUnit.MILLISECONDS
        );

        redundancyStateListener = new RedundancyStateListener() {
            // Seeded with the role at startup, so the first event is compared against that role
            // rather than against nothing.
            private final AtomicReference<NodeRole> currentRole =
                new AtomicReference<>(context.getRedundancyManager().getCurrentState().getRole());

            @Override
            public void redundancyStateChanged(RedundancyState newState) {
                NodeRole newRole = newState.getRole();
                // getAndSet swaps atomically, so each event is compared with the role left by the
                // previous event.
                NodeRole oldRole = currentRole.getAndSet(newRole);

                // Only a flip of actsAsMaster restarts connections; a role change that keeps the
                // same actsAsMaster value is recorded and nothing else happens.
                if (oldRole.actsAsMaster() != newRole.actsAsMaster()) {
                    logger.infof("NodeRole changed: %s -> %s", oldRole, newRole);

                    // The resources are collected first, since deleting and recreating connections
                    // changes the map being restarted from.
                    List<DecodedResource<ExtensionPointConfig<OpcConnectionConfig, ?>>> resources =
                        connectionMap.getConnections().stream()
                            .map(ConfiguredConnection::resource)
                            .toList();

                    for (DecodedResource<ExtensionPointConfig<OpcConnectionConfig, ?>> resource : resources) {
                        // Each connection is restarted on its own; an exception is logged and the
                        // loop moves on to the next one.
                        try {
                            logger.infof("Restarting connection '%s'...", resource.name());
                            deleteAndStopConnection(resource);
                            createAndStartConnection(resource);
                        } catch (Exception e) {
                            logger.errorf("Error restarting connection '%s'", resource.name(), e);
                        }
                    }
                }
            }

            @Override
            public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
                // nop
            }
        };

        context.getRedundancyManager().addRedundancyStateListener(redundancyStateListener);
    }

    public void shutdown() {
        long start = System.currentTimeMillis();
        logger.info("OPCManager is shutting down...");

        if (context != null) {
            context.getExecutionManager().unRegister("OpcConnectionManager", "SystemTagsRefresh");

            // The handler is stopped before the remaining connections are shut down and the map is
            // cleared.
            resourceHandler.shutdown();

            if (redundancyStateListener != null) {
                context.getRedundancyManager().removeRedundancyStateListener(redundancyStateListener);
                redundancyStateListener = null;
            }

            // Throwable is caught per connection, so one failing shutdown does not keep the rest
            // from being shut down.
            connectionMap.getConnections()
                .forEach(cc -> {
                    try {
                        logger.infof("Shutting down connection '%s'...", cc.resource().name());
                        cc.connection().shutdown();
                    } catch (Throwable t) {
                        logger.errorf("Error shutting down connection '%s'", cc.resource().name(), t);
                    }
                });

            connectionMap.clear();
            context = null;
        }

        logger.info("OPCManager shut down in " + (System.currentTimeMillis() - start) + "ms");
    }

    public ResourceType getExtensionPointResourceType() {
        return OpcConnectionExtensionPoint.RESOURCE_TYPE;
    }

    @Override
    public ExtensionPointCollection<OpcConnectionExtensionPoint<?>> getExtensionPointCollection() {
        return extensionPoints;
    }

    public NamedResourceHandler<ExtensionPointConfig<OpcConnectionConfig, ?>> getResourceHandler() {
        return resourceHandler;
    }

    public OpcSubscriptionModel getSubscriptionModel() {
        return subscriptionModel;
    }

    @Override
    public @Nullable OpcConnection getConnection(String name) {
        ConfiguredConnection connection = connectionMap.getConnection(name);
        return connection != null ? connection.connection() : null;
    }

    @Override
    public List<ConfiguredConnection> getConnections() {
        return connectionMap.getConnections();
    }

    @Override
    public List<QualifiedValue> read(List<ServerNodeId> nodes) {
        long start = System.currentTimeMillis();

        CompletableFuture<List<QualifiedValue>> future = GroupMapCollate.groupMapCollate(
            nodes,
            ServerNodeId::serverName,
            connectionName -> nodesForConnection -> {
                ConfiguredConnection cc = connectionMap.getConnection(connectionName);

                if (cc != null) {
                    if (cc.resource().enabled()) {
                        List<QualifiedValue> values = cc
                            .connection()
                            .read(nodesForConnection);

                        return CompletableFuture.completedFuture(values);
                    } else {
                        return CompletableFuture.completedFuture(
                            Collections.nCopies(nodesForConnection.size(), VALUE_BAD_DISABLED));
                    }
                } else {
                    return CompletableFuture.completedFuture(
                        Collections.nCopies(nodesForConnection.size(), VALUE_ERROR_CONFIG));
                }
            }
        );

        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            // Any interruption or failure of the combined future replaces the whole result with
            // Error, one entry per requested node.
            return Collections.nCopies(nodes.size(), VALUE_ERROR);
        } finally {
            // Logged in finally, so the duration is reported on the error path too.
            logger.debugf("Finished read of %d values in %s", nodes.size(), FormatUtil.formatDurationSince(start));
        }
    }

    /**
     * Shared immutable results with a null value, repeated through nCopies for every node of a
     * group.
     */
    private static final QualifiedValue VALUE_BAD_DISABLED = new BasicQualifiedValue(null, QualityCode.Bad_Disabled);
    private static final QualifiedValue VALUE_ERROR = new BasicQualifiedValue(null, QualityCode.Error);
    private static final QualifiedValue VALUE_ERROR_CONFIG = new BasicQualifiedValue(null, QualityCode.Error_Configuration);

    @Override
    public List<QualityCode> write(List<OPCWriteRequest> requests) {
        long start = System.currentTimeMillis();

        CompletableFuture<List<QualityCode>> future = GroupMapCollate.groupMapCollate(
            requests,
            r -> r.getNodeId().serverName(),
            connectionName -> requestsForConnection -> {
                ConfiguredConnection cc = connectionMap.getConnection(connectionName);

                if (cc != null) {
                    if (cc.resource().enabled()) {
                        if (cc.resource().config().profile().readOnly()) {
                            return CompletableFuture.completedFuture(
                                Collections.nCopies(requestsForConnection.size(), QualityCode.Bad_ReadOnly));
                        }
                        List<QualityCode> results = cc.connection()
                            .write(requestsForConnection);

                        return CompletableFuture.completedFuture(results);
                    } else {
                        return CompletableFuture.completedFuture(
                            Collections.nCopies(requestsForConnection.size(), QualityCode.Bad_Disabled));
                    }
                } else {
                    return CompletableFuture.completedFuture(
                        Collections.nCopies(requestsForConnection.size(), QualityCode.Error_Configuration));
                }
            }
        );

        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            // A failed combined future turns every request's result into Error.
            return Collections.nCopies(requests.size(), QualityCode.Error);
        } finally {
            logger.debugf("Finished write of %d values in %s", requests.size(), FormatUtil.formatDurationSince(start));
        }
    }

    @Override
    public List<OPCBrowseElement> browse(ServerNodeId nodeId) throws Exception {
        // A null or empty server name means browsing the root: one element per enabled connection,
        // labelled by resource name, never by alias.
        if (nodeId == null || nodeId.serverName() == null || "".equals(nodeId.serverName())) {
            return connectionMap.getConnections().stream()
                .filter(cc -> cc.resource().enabled())
                .map(cc -> new ServerBrowseElement(cc.resource().name()))
                .collect(Collectors.toList());
        } else {
            // A named server resolves through aliases too; a disabled one browses as empty, while
            // an unknown name raises an exception.
            ConfiguredConnection cc = connectionMap.getConnection(nodeId.serverName());

            if (cc != null) {
                if (cc.resource().enabled()) {
                    return cc.connection().browse(nodeId);
                } else {
                    return Collections.emptyList();
                }
            } else {
                throw new Exception("unknown server: " + nodeId.serverName());
            }
        }
    }

    @Override
    public OpcSubscription createSubscription(
        String connectionName,
        String subscriptionName,
        PropertySet properties
    ) throws Exception {

        return subscriptionModel.createSubscription(connectionName, subscriptionName, properties);
    }

    @Override
    public void deleteSubscription(OpcSubscription subscription) {
        // A null subscription is ignored.
        if (subscription != null) {
            subscriptionModel.deleteSubscription(subscription.getConnectionName(), subscription.getSubscriptionName());
        }
    }

    /**
     * Changes only the stored resource, not the live connection: the "enabled" attribute is
     * flipped on a copy and pushed to the configuration manager as a modify operation. Nothing is
     * pushed when the value already matches; an unknown name or alias throws.
     */
    public void setServerEnabled(String serverName, boolean enabled) throws Exception {
        ConfiguredConnection cc = connectionMap.getConnection(serverName);

        if (cc != null) {
            if (cc.resource().enabled() != enabled) {
                Resource oldResource = cc.resource().resource();
                // The copy keeps the defining collection name of the old resource, and the old
                // resource's signature is passed along with the new one in the modify operation.
                Resource newResource = oldResource.copy(r ->
                    r.putAttribute("enabled", enabled)
                        .setResourceCollectionName(oldResource.getDefiningCollectionName()));

                ChangeOperation.ModifyResourceOperation modifyOp = ChangeOperation.newModifyOp(
                    newResource,
                    ResourceUtil.getTrueSignature(oldResource)
                );

                try {
                    // get() waits for the push; an ExecutionException propagates, and an interrupt
                    // restores the thread's flag before rethrowing.
                    context.getConfigurationManager()
                        .push(List.of(modifyOp)).get();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw ex;
                }
            }
        } else {
            throw new Exception("unknown server: " + serverName);
        }
    }

    /**
     * Reads the enabled flag of the stored resource; name or alias accepted, unknown throws.
     */
    public boolean isServerEnabled(String serverName) throws Exception {
        ConfiguredConnection connection = connectionMap.getConnection(serverName);
        if (connection != null) {
            return connection.resource().enabled();
        }

        throw new Exception("unknown server: " + serverName);
    }

    /**
     * Every resource ends up in the map, even when no usable connection exists: an unknown type, a
     * factory exception or a disabled resource each produce a FaultedOpcConnection carrying the
     * reason. This keeps the name resolvable, so read and write report Bad_Disabled rather than
     * Error_Configuration for disabled resources.
     */
    private void createAndStartConnection(DecodedResource<ExtensionPointConfig<OpcConnectionConfig, ?>> resource) {
        ExtensionPointConfig<OpcConnectionConfig, ?> config = resource.config();

        // Only checked when assertions are enabled; extensionPoints is set in setup.
        assert extensionPoints != null;
        OpcConnectionExtensionPoint<?> extensionPoint =
            extensionPoints.getType(config.type()).orElse(null);

        OpcConnection connection;

        if (extensionPoint == null) {
            connection = new FaultedOpcConnection(new Exception("unknown connection type: " + config.type()));
        } else if (resource.enabled()) {
            try {
                // The raw cast lets the wildcard-typed extension point accept the config.
                connection = ((OpcConnectionExtensionPoint) extensionPoint).create(
                    context,
                    this.subscriptionModel,
                    resource.name(),
                    config
                );
            } catch (Exception e) {
                connection = new FaultedOpcConnection(e);
            }
        } else {
            connection = new FaultedOpcConnection(new Exception("disabled"));
        }

        // Health checks are registered under the resource name; deleteAndStopConnection
        // unregisters them under the same keys.
        context.getHealthCheckRegistry().register(
            ConnectionStatusHealthCheck.key(resource.name()),
            new ConnectionStatusHealthCheck(connection)
        );

        context.getHealthCheckRegistry().register(
            ConnectionUptimeHealthCheck.key(resource.name()),
            new ConnectionUptimeHealthCheck(connection)
        );

        // The entry is added before startup, so the connection is already reachable by name and
        // alias while it starts.
        connectionMap.addConnection(resource.name(), new ConfiguredConnection(connection, resource));
        connection.startup();
    }

    /**
     * Looks up by resource name only; a name not in the map does nothing, so calling it for a
     * connection that was never added is harmless.
     */
    private void deleteAndStopConnection(DecodedResource<ExtensionPointConfig<OpcConnectionConfig, ?>> resource) {
        String name = resource.name();
        ConfiguredConnection cc = connectionMap.removeConnection(name);

        if (cc != null) {
            logger.debugf("Shutting down connection '%s'", name);
            cc.connection().shutdown();
            context.getHealthCheckRegistry().unregister(ConnectionStatusHealthCheck.key(name));
            context.getHealthCheckRegistry().unregister(ConnectionUptimeHealthCheck.key(name));
        }
    }

    /**
     * Bridges configuration changes to the connection map and system tags; filter accepts every
     * resource.
     */
    private class OpcConnectionResourceHandler
        extends NamedResourceHandler<ExtensionPointConfig<OpcConnectionConfig, ?>> {

        protected OpcConnectionResourceHandler(
            GatewayContext context,
            ResourceTypeMeta<ExtensionPointConfig<OpcConnectionConfig, ?>> meta
        ) {
            super(context, meta);
        }

        @Override
        protected boolean filter(DecodedResource<ExtensionPointConfig<OpcConnectionConfig, ?>> resource) {
            return true;
        }

        protected void onInitialResources(List<DecodedResource<ExtensionPointConfig<OpcConnectionConfig, ?>>> decodedResources) {
            // Initial resources go through the same path as resources added later.
            decodedResources.forEach(this::onResourceAdded);
        }

        protected void onResourceAdded(DecodedResource<ExtensionPointConfig<OpcConnectionConfig, ?>> newResource) {
            createAndStartConnection(newResource);
            systemTags.addConnection(newResource);
        }

        /**
         * The old entry is removed under the old name before the new one is created under the new
         * name, so a rename does not leave both in the map.
         */
        protected void onResourceUpdated(ModifiedResource<ExtensionPointConfig<OpcConnectionConfig, ?>> modifiedResource) {
            deleteAndStopConnection(modifiedResource.oldResource());
            createAndStartConnection(modifiedResource.newResource());
            systemTags.updateConnection(modifiedResource.newResource());
        }

        protected void onResourceRemoved(DecodedResource<ExtensionPointConfig<OpcConnectionConfig, ?>> removedResource) {
            deleteAndStopConnection(removedResource);
            systemTags.removeConnection(removedResource);
        }

    }

    private class OpcSystemTags extends AbstractGWSubStatusTagManager {
        /**
         * Each connection gets a folder of three tags, e.g. "PLC1" gives
         * "OPC/Connections/PLC1/Connected", "OPC/Connections/PLC1/Enabled" and
         * "OPC/Connections/PLC1/State".
         */
        private static final String BASE = "OPC/Connections/%s/";
        private static final String CONNECTED = BASE + "Connected";
        private static final String ENABLED = BASE + "Enabled";
        private static final String STATE = BASE + "State";

        @Override
        protected void setupTags() {
            // Nothing to do here, this will set up tags per connection
        }

        @Override
        public void refresh() {
            connectionMap.getConnections()
                .forEach(this::updateConnection);
        }

        private void addConnection(DecodedResource<ExtensionPointConfig<OpcConnectionConfig, ?>> resource) {
            String name = resource.name();

            try {
                cfg(path(CONNECTED, name), DataType.Boolean);
                cfg(path(ENABLED, name), DataType.Boolean);
                cfg(path(STATE, name), DataType.String);
            } catch (Exception e) {
                // A registration failure is logged and not thrown, so the connection is still
                // added.
                getLogger().error("Error registering OPC connection status tags.", e);
            }
        }

        private void removeConnection(DecodedResource<ExtensionPointConfig<OpcConnectionConfig, ?>> resource) {
            String name = resource.name();
            // Formatting BASE with the name gives the connection's folder path, e.g.
            // "OPC/Connections/PLC1/".
            mgr().removeTag(path(BASE, name));
        }

        private void updateConnection(DecodedResource<ExtensionPointConfig<OpcConnectionConfig, ?>> resource) {
            String name = resource.name();
            // Uses the live map entry, so nothing is written if the connection is not in the map.
            ConfiguredConnection cc = connectionMap.getConnection(name);
            if (cc != null) {
                updateConnection(cc);
            }
        }

        private void updateConnection(ConfiguredConnection cc) {
            String name = cc.resource().name();

            // Connected is true only in the CONNECTED state; getState is called separately for
            // this tag and for State.
            val(path(CONNECTED, name), cc.connection().getState() == OpcConnection.State.CONNECTED);
            val(path(ENABLED, name), cc.resource().enabled());
            val(path(STATE, name), cc.connection().getState().toString());
        }

        private String path(String format, String... args) {
            // The cast passes the names as the varargs array itself.
            return String.format(format, (Object[]) args);
        }
    }

    /**
     * Unhealthy with the connection's fault when one is present, otherwise healthy.
     */
    private static class ConnectionStatusHealthCheck extends HealthCheck {
        private final OpcConnection connection;

        public ConnectionStatusHealthCheck(OpcConnection connection) {
            this.connection = connection;
        }

        @Override
        protected Result check() {
            return connection.getFault()
                .map(Result::unhealthy)
                .orElse(Result.healthy());
        }

        static String key(String name) {
            // MetricRegistry.name joins the parts with dots, e.g. "PLC1" gives
            // "connections.connection-PLC1.status".
            return MetricRegistry.name(
                "connections",
                "connection-%s".formatted(name),
                "status"
            );
        }
    }

    private static class ConnectionUptimeHealthCheck extends HealthCheck {
        private final OpcConnection connection;

        public ConnectionUptimeHealthCheck(OpcConnection connection) {
            this.connection = connection;
        }

        @Override
        protected Result check() {
            // A connection timestamp means healthy, with details "since" and "milliseconds"; no
            // timestamp gives unhealthy "not connected".
            return connection.getConnectionTimestamp()
                .map(ts -> {
                    // The LocalDateTime is taken as system-default local time, then shifted to UTC
                    // and formatted as an ISO instant.
                    String since = DateTimeFormatter
                        .ISO_INSTANT
                        .format(ts.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of("UTC")));

                    // Elapsed time is measured against the current local time, e.g. a timestamp 90
                    // seconds ago gives 90000.
                    long millis = Duration.between(ts, LocalDateTime.now()).toMillis();

                    return Result.builder()
                        .healthy()
                        .withDetail("since", since)
                        .withDetail("milliseconds", millis)
                        .build();
                })
                .orElse(Result.unhealthy("not connected"));
        }

        static String key(String name) {
            return MetricRegistry.name(
                "connections",
                "connection-%s".formatted(name),
                "uptime"
            );
        }
    }

    /**
     * All methods are synchronized, so the alias index and the name map always change together;
     * getConnections returns an immutable snapshot.
     */
    private static class ConnectionMap {
        private final Map<String, String> namesByAlias = Maps.newHashMap();
        private final Map<String, ConfiguredConnection> connectionsByName = new ConcurrentHashMap<>();

        synchronized List<ConfiguredConnection> getConnections() {
            return List.copyOf(connectionsByName.values());
        }

        @Nullable
        synchronized ConfiguredConnection getConnection(@NonNull String aliasOrName) {
            // A key that is not an alias is used directly as the name, so an alias equal to
            // another connection's name resolves to the aliased connection.
            String name = namesByAlias.getOrDefault(aliasOrName, aliasOrName);
            return connectionsByName.get(name);
        }

        synchronized void addConnection(String name, ConfiguredConnection connection) {
            List<String> aliases = connection.connection().getAliases();
            // A later connection sharing an alias takes that alias over.
            aliases.forEach(alias -> namesByAlias.put(alias, name));
            connectionsByName.put(name, connection);
        }

        @Nullable
        synchronized ConfiguredConnection removeConnection(String name) {
            ConfiguredConnection connection = connectionsByName.remove(name);
            if (connection != null) {
                // remove(alias, name) drops an alias only if it still points to this name, so an
                // alias taken over by another connection survives.
                connection.connection().getAliases().forEach(alias -> namesByAlias.remove(alias, name));
            }
            return connection;
        }

        synchronized void clear() {
            namesByAlias.clear();
            connectionsByName.clear();
        }
    }

    /**
     * Stands in for a connection that could not be created or is disabled: startup and shutdown do
     * nothing, read, write and browse throw, the state is FAULTED, and the empty timestamp makes
     * the uptime check unhealthy.
     */
    private record FaultedOpcConnection(Throwable fault) implements OpcConnection {
        @Override
        public void startup() {
            // no-op
        }

        @Override
        public void shutdown() {
            // no-op
        }

        @Override
        public List<QualifiedValue> read(List<ServerNodeId> nodes) {
            throw new IllegalArgumentException("faulted");
        }

        @Override
        public List<QualityCode> write(List<OPCWriteRequest> writes) {
            throw new IllegalArgumentException("faulted");
        }

        @Override
        public List<OPCBrowseElement> browse(ServerNodeId node) {
            throw new IllegalArgumentException("faulted");
        }

        @Override
        public State getState() {
            return State.FAULTED;
        }

        @Override
        public Optional<LocalDateTime> getConnectionTimestamp() {
            return Optional.empty();
        }

        @Override
        public Optional<Throwable> getFault() {
            // A null fault would leave the status check healthy; every construction in this class
            // passes a non-null exception.
            return Optional.ofNullable(this.fault);
        }
    }
}
