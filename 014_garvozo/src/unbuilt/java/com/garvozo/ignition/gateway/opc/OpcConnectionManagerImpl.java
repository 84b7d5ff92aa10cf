/*
 * Keeps one live OPC connection for each stored server settings record, builds it through the
 * connection type registered under the record's type id, and sends reads, writes and browses to
 * the connection named in each request. setup must run before startup, because startup and every
 * rebuild use the stored context and the subscription model that setup creates. Record changes,
 * redundancy role flips and type registration all rebuild connections the same way: take the old
 * one out of connectionMap, shut it down, build a replacement, map it and start it. Status tags
 * are declared per connection and refreshed each second from connectionMap, and shutdown removes
 * the listeners before shutting connections down.
 */
package com.garvozo.ignition.gateway.opc;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.OPCBrowseElement;
import com.garvozo.ignition.common.opc.ServerBrowseElement;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.util.OPCWriteRequest;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;
import fenmevik.dataset.SRecordMeta;

import static com.garvozo.ignition.gateway.util.GroupMapCollate.groupMapCollate;
import static java.util.Collections.nCopies;

public class OpcConnectionManagerImpl implements OpcConnectionManager {
    /**
     * Returned for each node whose server name matches no mapped connection, while VALUE_ERROR is
     * returned for every node when waiting on the combined read fails.
     */
    private static final BasicQualifiedValue VALUE_CONFIG_ERROR = new BasicQualifiedValue(null, QualityCode.Error_Configuration);
    private static final BasicQualifiedValue VALUE_ERROR = new BasicQualifiedValue(null, QualityCode.Error);

    private final LoggerEx logger = LoggerEx.newBuilder().build("Gateway.OpcConnectionManager");
    private final OpcSystemTags systemTags = new OpcSystemTags();

    /**
     * Keyed by type id; newOpcConnection and getExtensionPoint read it while
     * registerConnectionType and unregisterConnectionType change it.
     */
    private final Map<String, OpcConnectionType> serverTypes = Maps.newConcurrentMap();
    private final ConnectionMap connectionMap = new ConnectionMap();
    private final OpcRecordListener recordListener = new OpcRecordListener();
    /**
     * Set in setup and startup and read from listener callbacks and scheduled tasks; shutdown sets
     * context back to null.
     */
    private volatile IgnitionGateway context;
    private volatile OpcSubscriptionModel subscriptionModel;
    private volatile RedundancyStateListener redundancyStateListener;

    /**
     * Stores the context, creates the subscription model on the gateway executor and brings the
     * settings-record schema up to date, all before startup loads any records.
     */
    public void setup(IgnitionGateway context) throws Exception {
        this.context = context;
        this.subscriptionModel = new OpcSubscriptionModel(context.getExecutorService());

        context.getSchemaUpdater().updatePersistentRecords(OPCServerSettingsRecord.META);
    }

    public void startup() throws Exception {
        // Starts the tag manager before addAllServers declares the status tags of each connection.
        systemTags.start(context.getTagManager().getSystemTags());

        // From here on, adds, updates and deletes of settings records rebuild connections through
        // recordListener.
        OPCServerSettingsRecord.META.addRecordListener(recordListener);

        addAllServers();

        // Every 1000 ms the execution manager runs the tag manager, whose refresh writes the
        // current state of every mapped connection.
        context.getExecutionManager().register(
            "OpcConnectionManager",
            "SystemTagsRefresh",
            systemTags,
            1000,
            TimeUnit.MILLISECONDS);

        // Register a redundancy state listener so connections are restarted when the node's master role changes.
        this.redundancyStateListener = new RedundancyStateListener() {
            // Seeded with the role at listener creation; getAndSet swaps in each new role so every
            // change is compared with the previous role seen.
            private final AtomicReference<NodeRole> currentRole =
                new AtomicReference<>(context.getRedundancyManager().getCurrentState().getRole());

            @Override
            public void redundancyStateChanged(RedundancyState newState) {
                NodeRole newRole = newState.getRole();
                NodeRole oldRole = currentRole.getAndSet(newRole);

                // Only a flip of actsAsMaster restarts anything; a change between two roles that
                // both return false from actsAsMaster leaves every connection running.
                if (oldRole.actsAsMaster() != newRole.actsAsMaster()) {
                    logger.infof("NodeRole changed: %s -> %s", oldRole, newRole);

                    // Every stored record is rebuilt in turn on the thread that delivers the
                    // redundancy event.
                    List<OPCServerSettingsRecord> records = context.getLocalPersistenceInterface()
                        .query(new SQuery<OPCServerSettingsRecord>(OPCServerSettingsRecord.META));

                    records.forEach(record -> {
                        logger.infof("Restarting OPC connection '%s'...", record.getName());
                        // Not a permanent removal: the connection is recreated right away,
                        //    so its status tags are only disabled
                        deleteAndStopConnection(record.getId(), false);
                        // Starts the replacement synchronously and redeclares its tags, which the
                        // non-permanent delete only disabled.
                        createAndStartConnection(record);

                        logger.infof("Restarted OPC connection '%s'.", record.getName());
                    });
                }
            }

            @Override
            public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
                // Intentionally empty
            }
        };
        context.getRedundancyManager().addRedundancyStateListener(redundancyStateListener);
    }

    /**
     * Builds a wrapped connection for each stored record, declares its tags and maps it by record
     * id, then defers startup to a one-time task so startup returns without waiting on any server.
     * Disabled connections stay mapped and tagged but are not started here.
     */
    private void addAllServers() {
        List<OPCServerSettingsRecord> records = context.getPersistenceInterface()
            .query(new SQuery<>(OPCServerSettingsRecord.META, SQueryMode.SREAD_ONLY));

        List<OpcConnection> connectionsToStartup = new ArrayList<>();

        for (OPCServerSettingsRecord record : records) {
            OpcConnection connection = newOpcConnection(record);
            connectionsToStartup.add(connection);
            systemTags.addConnection(connection);
            connectionMap.addConnection(record.getId(), connection);
        }

        context.getExecutionManager().executeOnce(() ->
            connectionsToStartup.stream()
                .filter(OpcConnection::isEnabled)
                .forEach(c -> c.startup(subscriptionModel)));
    }

    /**
     * Never returns null: an unknown type id or an exception from the type's factory yields a
     * FaultedOpcServer holding the reason, so a broken record still appears by name with a fault.
     */
    private OpcConnection newOpcConnection(OPCServerSettingsRecord record) {
        OpcConnection server;
        OpcConnectionType type = serverTypes.get(record.getType());

        if (type == null) {
            logger.debugf("unknown connection type: %s", record.getType());

            server = new FaultedOpcServer(
                record.getType(),
                record.getName(),
                new Exception("OPC server connection is faulted. Type \"" + record.getType() + "\" is not a known server type."));
        } else {
            try {
                server = type.createNewOpcConnection(record, context);
            } catch (Exception e) {
                logger.errorf("Error creating OPC connection of type: %s", record.getType());

                server = new FaultedOpcServer(
                    record.getType(),
                    record.getName(),
                    new Exception("Error creating OPC server \"" + record.getName() + "\" of type \"" + record.getType() + "\"", e));
            }
        }

        logger.debugf(
            "Created new OpcConnection type=%s impl=%s",
            record.getType(),
            server.getClass().getName());

        // Every connection is wrapped, which applies the record's read-only flag to writes and
        // records startup exceptions as a fault.
        return new ConnectionWrapper(server, record.isServerReadOnly());
    }

    /**
     * The null check on context makes a second call only log; listeners are removed before
     * connections shut down, so record or role changes no longer create connections during the
     * loop.
     */
    public void shutdown() {
        long start = System.currentTimeMillis();

        logger.info("OPCManager is shutting down...");

        if (context != null) {
            context.getExecutionManager().unRegister("OpcConnectionManager", "SystemTagsRefresh");

            OPCServerSettingsRecord.META.removeRecordListener(recordListener);

            if (redundancyStateListener != null) {
                context.getRedundancyManager().removeRedundancyStateListener(redundancyStateListener);
                redundancyStateListener = null;
            }

            // Connections are shut down one at a time on the calling thread and remain in
            // connectionMap afterwards.
            connectionMap.getConnections().forEach(connection -> {
                logger.infof("Shutting down connection '%s'...", connection.getName());
                connection.shutdown();
                logger.infof("Shutdown of connection '%s' complete", connection.getName());
            });

            // With context cleared, setup must run again before startup can be called.
            context = null;
        }

        logger.info("OPCManager shut down in " + (System.currentTimeMillis() - start) + "ms");
    }

    @Override
    public ExtensionPointType getExtensionPoint(String typeId) {
        return serverTypes.get(typeId);
    }

    @Override
    public List<OpcConnectionType> getExtensionPoints() {
        // Returns a sorted copy, so callers changing it leave serverTypes alone; the sort ignores
        // case, putting "abc" before "Bcd".
        List<OpcConnectionType> types = new ArrayList<>(serverTypes.values());
        types.sort((o1, o2) -> o1.getTypeId().compareToIgnoreCase(o2.getTypeId()));
        return types;
    }

    public OpcSubscriptionModel getSubscriptionModel() {
        return subscriptionModel;
    }

    /**
     * Updates the type's settings schema, then stores the type, replacing any entry with the same
     * id. Each mapped connection of that type is rebuilt from its stored record, found by
     * connection name; without a record it is only unmapped. Every old connection is queued for
     * shutdown, and the returned future completes once the scheduled task has shut down the old
     * ones and started the new ones.
     */
    public CompletableFuture<Void> registerConnectionType(OpcConnectionType connectionType) throws Exception {
        if (connectionType.getSettingsRecordType() != null) {
            context.getSchemaUpdater().updatePersistentRecords(connectionType.getSettingsRecordType());
        }

        OpcConnectionType oldType = serverTypes.put(connectionType.getTypeId(), connectionType);

        // re-create and replace any existing  OpcServers with the new OpcServerType
        String oldTypeId = oldType != null ? oldType.getTypeId() : connectionType.getTypeId();

        List<OpcConnection> toShutdown = new ArrayList<>();
        List<OpcConnection> toStartup = new ArrayList<>();

        // Collected into its own list before the loop adds to and removes from connectionMap.
        List<OpcConnection> connectionsOfOldType = connectionMap.getConnections()
            .stream()
            .filter(c -> c.getType().equals(oldTypeId))
            .collect(Collectors.toList());

        for (OpcConnection oldConnection : connectionsOfOldType) {
            OPCServerSettingsRecord settings = context
                .getPersistenceInterface()
                .queryOne(new SQuery<>(OPCServerSettingsRecord.META)
                    .eq(OPCServerSettingsRecord.Name, oldConnection.getName()));

            if (settings != null) {
                OpcConnection newConnection = newOpcConnection(settings);
                toStartup.add(newConnection);
                systemTags.addConnection(newConnection);
                // Mapped under the record id, the same key the old connection held.
                connectionMap.addConnection(settings.getId(), newConnection);
            } else {
                connectionMap.removeConnection(oldConnection);
            }

            toShutdown.add(oldConnection);
        }

        return shutdownAndStartupAsync(toShutdown, toStartup);
    }

    /**
     * Removes the type, then swaps each of its connections that still has a stored record for a
     * wrapped FaultedOpcServer with the same name, so it stays visible as faulted with "connection
     * type removed"; connections without a record are unmapped and only shut down.
     */
    public CompletableFuture<Void> unregisterConnectionType(OpcConnectionType connectionType) {
        serverTypes.remove(connectionType.getTypeId());

        // fault any existing OpcServers of the removed OpcServerType
        List<OpcConnection> toShutdown = new ArrayList<>();
        List<OpcConnection> toStartup = new ArrayList<>();

        List<OpcConnection> connectionsOfType = connectionMap.getConnections()
            .stream()
            .filter(c -> c.getType().equals(connectionType.getTypeId()))
            .collect(Collectors.toList());

        for (OpcConnection connection : connectionsOfType) {
            OPCServerSettingsRecord settings = context
                .getPersistenceInterface()
                .queryOne(new SQuery<>(OPCServerSettingsRecord.META)
                    .eq(OPCServerSettingsRecord.Name, connection.getName()));

            if (settings != null) {
                toShutdown.add(connection);
                OpcConnection newConnection = new ConnectionWrapper(
                    new FaultedOpcServer(connection.getType(), connection.getName(), new Exception("connection type removed")),
                    settings.isServerReadOnly());

                toStartup.add(newConnection);
                connectionMap.addConnection(settings.getId(), newConnection);
            } else {
                connectionMap.removeConnection(connection);
                toShutdown.add(connection);
            }
        }

        return shutdownAndStartupAsync(toShutdown, toStartup);
    }

    /**
     * Runs in one scheduled task: all shutdowns first, then all startups, each caught and logged
     * per connection so one failure does not stop the rest. The future always completes with null
     * once the task runs, so failures show only in the log.
     */
    private CompletableFuture<Void> shutdownAndStartupAsync(List<OpcConnection> toShutdown, List<OpcConnection> toStartup) {
        CompletableFuture<Void> future = new CompletableFuture<>();

        //schedule these for next execution to allow for async shutdown and startup
        context.getExecutionManager().executeOnce(() -> {
            toShutdown.forEach(c -> {
                try {
                    c.shutdown();
                } catch (Throwable t) {
                    logger.errorf("Error shutting down connection '%s'", c.getName(), t);
                }
            });

            toStartup.forEach(c -> {
                try {
                    c.startup(subscriptionModel);
                } catch (Throwable t) {
                    logger.errorf("Error starting up connection '%s'", c.getName(), t);
                }
            });

            future.complete(null);
        });

        return future;
    }

    @Override
    @Nullable
    public OpcConnection getConnection(String serverName) {
        return connectionMap.getConnection(serverName);
    }

    @Override
    public List<OpcConnection> getConnections() {
        return connectionMap.getConnections();
    }

    @Override
    public List<QualifiedValue> read(List<ServerNodeId> nodes) {
        long start = System.currentTimeMillis();

        // Splits the nodes by server name and calls the inner function once per name with that
        // server's share; each share gets a list of the same size.
        CompletableFuture<List<QualifiedValue>> future = groupMapCollate(
            nodes, ServerNodeId::getServerName,

            connectionName -> nodesForConnection -> {
                // An unmapped name yields Error_Configuration for each node of that share, e.g.
                // three nodes for an unknown server give three VALUE_CONFIG_ERROR entries.
                OpcConnection connection = connectionMap.getConnection(connectionName); // server name

                if (connection != null) {
                    List<QualifiedValue> values = connection.read(nodesForConnection);
                    return CompletableFuture.completedFuture(values);
                } else {
                    return CompletableFuture.completedFuture(nCopies(nodesForConnection.size(), VALUE_CONFIG_ERROR));
                }
            }
        );

        try {
            // Blocks until every share has answered; if the wait is interrupted or fails, every
            // node gets VALUE_ERROR, including those whose server did answer.
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            return nCopies(nodes.size(), VALUE_ERROR);
        } finally {
            // In finally, so the count and duration are logged on success and on error.
            logger.debugf("Finished read of %d values in %s", nodes.size(), FormatUtil.formatDurationSince(start));
        }
    }

    @Override
    public List<QualityCode> write(List<OPCWriteRequest> requests) {
        long start = System.currentTimeMillis();

        // Same routing as read, keyed by the server name in each request's node id.
        CompletableFuture<List<QualityCode>> future = groupMapCollate(
            requests, r -> r.getNodeId().getServerName(),

            connectionName -> requestsForConnection -> {
                OpcConnection connection = connectionMap.getConnection(connectionName);

                if (connection != null) {
                    List<QualityCode> results = connection.write(requestsForConnection);
                    return CompletableFuture.completedFuture(results);
                } else {
                    // One Error_Configuration per request sent to an unmapped server name.
                    return CompletableFuture.completedFuture(
                        nCopies(requestsForConnection.size(), QualityCode.Error_Configuration));
                }
            }
        );

        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            // Interruption or failure of the combined wait marks every request Error, whatever
            // each server returned.
            return nCopies(requests.size(), QualityCode.Error);
        } finally {
            logger.debugf("Finished write of %d values in %s", requests.size(), FormatUtil.formatDurationSince(start));
        }
    }

    @Override
    public List<OPCBrowseElement> browse(ServerNodeId nodeId) throws Exception {
        // A null node or a null or empty server name lists the enabled connections as server
        // elements, leaving disabled ones out; otherwise the browse goes to the named connection.
        if (nodeId == null || nodeId.getServerName() == null || "".equals(nodeId.getServerName())) {
            return connectionMap.getConnections()
                .stream()
                .filter(OpcConnection::isEnabled)
                .map(c -> new ServerBrowseElement(c.getName()))
                .collect(Collectors.toList());
        } else {
            OpcConnection connection = connectionMap.getConnection(nodeId.getServerName());

            if (connection != null) {
                return connection.browse(nodeId);
            } else {
                throw new Exception("unknown server: " + nodeId.getServerName());
            }
        }
    }

    @Override
    public OpcSubscription createSubscription(String serverName, String subscriptionName, PropertySet properties) throws Exception {
        // Goes straight to the subscription model by server name without checking connectionMap.
        return subscriptionModel.createSubscription(serverName, subscriptionName, properties);
    }

    @Override
    public void deleteSubscription(OpcSubscription handle) {
        // A null handle is ignored.
        if (handle != null) {
            subscriptionModel.deleteSubscription(handle.getConnectionName(), handle.getSubscriptionName());
        }
    }

    /**
     * Acts only when the named connection exists and differs from the wanted state; otherwise it
     * throws "unknown server". It loads the server record by name, finds a field named "enabled"
     * (any case) on the type's own settings record, sets it on the row whose foreign key points at
     * that server record, commits, then rebuilds the connection through recordListener. With no
     * type, no settings record type or no such field, nothing changes and no exception is thrown.
     */
    public void setServerEnabled(String serverName, boolean enabled) throws Exception {
        OpcConnection connection = getConnection(serverName);

        if (connection != null && connection.isEnabled() != enabled) {
            OPCServerSettingsRecord profile = context.getLocalPersistenceInterface().queryOne(
                    new SQuery<>(OPCServerSettingsRecord.META).eq(OPCServerSettingsRecord.Name, serverName));

            ExtensionPointType extensionPoint = getExtensionPoint(connection.getType());
            if (extensionPoint != null) {
                RecordMeta<?> recordType = extensionPoint.getSettingsRecordType();

                if (recordType != null) {
                    Optional<? extends SFieldMeta<?>> fieldMetaOpt = recordType
                        .getFieldNames()
                        .stream()
                        .filter(s -> s.equalsIgnoreCase("enabled"))
                        .findFirst()
                        .map(recordType::getField);

                    fieldMetaOpt.ifPresent(field -> {
                        // The session works on the server record's data set; finally commits and
                        // closes it even if the lookup or the set fails.
                        PersistenceSession session = context.getPersistenceInterface().getSession(profile.getDataSet());

                        try {
                            @SuppressWarnings("unchecked")
                            ReferenceField<PersistentRecord> foreignKey =
                                (ReferenceField<PersistentRecord>) extensionPoint.getSettingsRecordForeignKey();

                            PersistentRecord settingsRecord = session.queryOne(
                                new SQuery<>((SRecordMeta<PersistentRecord>) recordType).eq(foreignKey, profile));

                            settingsRecord.setBoolean((SFieldMeta<Boolean>) field, enabled);
                        } finally {
                            session.commitAndDetachDataSet();
                            session.close();
                        }

                        // The name is unchanged, so recordUpdated disables the tags rather than
                        // removing them, then rebuilds and starts the connection.
                        recordListener.recordUpdated(profile);
                    });
                }
            }
        } else {
            throw new Exception("unknown server: " + serverName);
        }
    }

    /**
     * Reports the mapped connection's own enabled flag and throws for an unknown name instead of
     * returning false.
     */
    public boolean isServerEnabled(String serverName) throws Exception {
        OpcConnection server = getConnection(serverName);

        if (server != null) {
            return server.isEnabled();
        } else {
            throw new Exception("unknown server: " + serverName);
        }
    }

    /**
     * Turns settings-record events into connection rebuilds by record id, calling the same helpers
     * the redundancy listener uses.
     */
    private class OpcRecordListener implements IRecordListener<OPCServerSettingsRecord> {

        /**
         * Called when a new record is added to the database. In this case we create and start a
         * new connection for it.
         *
         * @param record the new record
         */
        @Override
        public void recordAdded(OPCServerSettingsRecord record) {
            createAndStartConnection(record);
        }

        @Override
        public void recordDeleted(KeyValue key) {
            // A deleted record is a permanent removal, so the connection's status tags are removed
            // too.
            deleteAndStopConnection(key.getAsLong(), true);
        }

        /**
         * Called when a record is updated in the db. In this case we shut down the affected
         * OPC connection and re-create it from the updated record.
         *
         * @param record the updated record.
         */
        @Override
        public void recordUpdated(OPCServerSettingsRecord record) {
            OpcConnection connection = connectionMap.getConnectionById(record.getId());
            // An empty name when no connection is mapped for the id makes the removal below
            // non-permanent.
            String connectionName = connection != null ? connection.getName() : "";

            // Permanent only when a mapped connection's name changes other than by case: "PLC1" to
            // "plc1" only disables tags, while "PLC1" to "PLC2" removes the PLC1 tags and
            // createAndStartConnection declares PLC2's.
            boolean permanent = StringUtils.isNotBlank(connectionName) &&
                !StringUtils.equalsIgnoreCase(connectionName, record.getName());

            deleteAndStopConnection(record.getId(), permanent);
            createAndStartConnection(record);
        }
    }

    /**
     * Starts the connection synchronously on the calling thread; the wrapper stores any startup
     * exception instead of throwing, so the tags below are still declared.
     */
    private void createAndStartConnection(OPCServerSettingsRecord settings) {
        OpcConnection connection = newOpcConnection(settings);
        connectionMap.addConnection(settings.getId(), connection);
        connection.startup(subscriptionModel);
        systemTags.addConnection(connection);
    }

    /**
     * Does nothing for an unmapped id. A permanent removal deletes the connection's tags;
     * otherwise they are set to disconnected and CLOSED and stay in place for a rebuild.
     */
    private void deleteAndStopConnection(Long id, boolean permanent) {
        OpcConnection connection = connectionMap.removeConnection(id);
        if (connection != null) {
            connection.shutdown();

            if (permanent) {
                systemTags.removeConnection(connection);
            } else {
                systemTags.disableConnection(connection.getName());
            }
        }
    }

    /**
     * Wrapper that exists to provide a fault condition. If a connection has a throwable when it
     * starts up, it never executes. This provides the getFault method.
     */
    private class ConnectionWrapper implements OpcConnection {
        private final OpcConnection server;
        /**
         * When true, writes are answered with Bad_ReadOnly without reaching the wrapped server.
         */
        private final boolean readonly;

        /**
         * Holds the last startup exception; while set it overrides the wrapped server's fault and
         * state, and a clean shutdown clears it.
         */
        volatile Throwable problem;
        /**
         * Set after every startup attempt, whether it succeeded or threw.
         */
        volatile boolean startedUp = false;

        ConnectionWrapper(OpcConnection server, boolean readOnly) {
            this.server = server;
            this.readonly = readOnly;
        }

        @Override
        public List<OPCBrowseElement> browse(ServerNodeId node) throws Exception {
            return server.browse(node);
        }

        @Override
        public String getName() {
            return server.getName();
        }

        @Override
        public List<String> getAliases() { return server.getAliases(); }

        @Override
        public Throwable getFault() {
            // A stored startup exception takes precedence over whatever fault the wrapped server
            // reports.
            return problem != null ? problem : server.getFault();
        }

        @Override
        public State getState() {
            return problem != null ? State.FAULTED : server.getState();
        }

        @Override
        public String getType() {
            return server.getType();
        }

        @Override
        public List<QualifiedValue> read(List<ServerNodeId> nodes) {
            return server.read(nodes);
        }

        @Override
        public List<QualityCode> write(List<OPCWriteRequest> writes) {
            // Four write requests yield four Bad_ReadOnly codes and the server is never called.
            if (readonly)
                return nCopies(writes.size(), QualityCode.Bad_ReadOnly);

            return server.write(writes);
        }

        @Override
        public void shutdown() {
            // problem is cleared only when the server shuts down without throwing; a failure is
            // logged and swallowed, leaving the fault in place.
            try {
                server.shutdown();
                problem = null;
            } catch (Exception ex) {
                logger.warn("Error shutting down OPC server connection: " + getName(), ex);
            }
        }

        @Override
        public synchronized void startup(OpcSubscriptionModel model) {
            try {
                server.startup(model);
            } catch (Exception ex) {
                problem = ex;
            } finally {
                startedUp = true;
            }
        }

        @Override
        public boolean isEnabled() {
            return server.isEnabled();
        }

        @Override
        public LocalDateTime getConnectionTimestamp() { return server.getConnectionTimestamp(); }
    }

    /**
     * Publishes Connected, Enabled and State tags for each connection by name; tags are declared
     * in addConnection and written in refresh.
     */
    private class OpcSystemTags extends AbstractGWSubStatusTagManager {
        /**
         * %s is the connection name, so a connection "Plc" gets "OPC/Connections/Plc/Connected",
         * "OPC/Connections/Plc/Enabled" and "OPC/Connections/Plc/State".
         */
        private static final String BASE = "OPC/Connections/%s/";
        private static final String CONNECTED = BASE + "Connected";
        private static final String ENABLED = BASE + "Enabled";
        private static final String STATE = BASE + "State";

        @Override
        protected void setupTags() {
            // tags are configured per connection in addConnection
        }

        @Override
        public void refresh() {
            // Runs on the 1000 ms schedule registered in startup and writes values for each
            // connection currently in connectionMap.
            connectionMap.getConnections().forEach(this::updateConnection);
        }

        private void addConnection(OpcConnection connection) {
            String name = connection.getName();

            // A failure declaring one connection's tags is logged so the caller's rebuild or load
            // continues.
            try {
                cfg(path(CONNECTED, name), DataType.Boolean);
                cfg(path(ENABLED, name), DataType.Boolean);
                cfg(path(STATE, name), DataType.String);
            } catch (Exception e) {
                getLogger().error("Error registering OPC connection status tags.", e);
            }
        }

        private void removeConnection(OpcConnection connection) {
            String name = connection.getName();

            // Passes the connection's base path, the folder that holds its three tags.
            mgr().removeTag(path(BASE, name));
        }

        private void updateConnection(OpcConnection connection) {
            String name = connection.getName();

            // Connected is true only in State.CONNECTED; every other state, including FAULTED from
            // the wrapper, writes false.
            val(path(CONNECTED, name), connection.getState() == OpcConnection.State.CONNECTED);
            val(path(ENABLED, name), connection.isEnabled());
            val(path(STATE, name), connection.getState().toString());
        }

        private void disableConnection(String connectionName) {
            val(path(CONNECTED, connectionName), false);
            val(path(ENABLED, connectionName), false);
            // Writes the CLOSED state name so a stopped connection's tags read as closed until it
            // is rebuilt.
            val(path(STATE, connectionName), OpcConnection.State.CLOSED.toString());
        }

        private String path(String format, String... args) {
            // args fill the format's %s slots in order; each path constant has one slot for the
            // connection name.
            return String.format(format, (Object[]) args);
        }
    }
}
