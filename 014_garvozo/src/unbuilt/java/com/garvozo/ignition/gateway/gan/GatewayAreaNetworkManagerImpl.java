/*
 * Runs the gateway-to-gateway network. setup registers codecs, moves old connection-settings rows
 * through a schema update, builds the CentralManagerImpl (metroManager) with its security manager,
 * applies network properties and registers two logging properties. startup then starts the
 * WSChannelManager, listeners, remote services and status tags. Most query methods just delegate
 * to metroManager, so they need setup to have run first. Redundancy and system-name changes
 * rebuild the local ServerId and restart channels. ServerStatusSystemTags keeps an
 * IsAvailable/LastComm tag pair for each known remote server, refreshing them every five seconds.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.StreamingDataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmQueryProviderService;
import com.garvozo.ignition.gateway.alarming.distributed.server.AlarmQueryProviderServiceImpl;
import com.garvozo.ignition.gateway.gan.codecs.StreamingDatasetCodec;
import com.garvozo.ignition.gateway.gan.security.GatewayNetworkSecurityManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.logging.GatewayLoggingManager;
import com.garvozo.ignition.gateway.logging.LogPropertyDescriptorImpl;
import com.garvozo.ignition.gateway.logging.LogPropertyRegistry;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateAdapter;
import com.garvozo.ignition.gateway.sqltags.distributed.TagProviderService;
import com.garvozo.ignition.gateway.sqltags.distributed.server.TagProviderServiceImpl;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryService;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryServiceImpl;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.sqltags.system.GatewaySystemTags;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2;
import com.garvozo.ignition.gateway.tags.distributed.server.TagProviderServiceImpl2;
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
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.common.ConnectionRemovedListener;
import com.garvozo.metro.impl.CentralManagerImpl;
import com.garvozo.metro.impl.ConnectionWatcher;
import com.garvozo.metro.impl.queues.QueueFactory;
import com.garvozo.metro.utils.StringUtils;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

/**
 * Acts as the network manager facade and also as the listener told when a single-direction
 * connection to a remote system goes away, so that status tags can be dropped once no link in
 * either direction remains.
 */
public class GatewayAreaNetworkManagerImpl implements GatewayNetworkManager, ConnectionRemovedListener {

    private final LoggerEx logger;
    /**
     * Set in setup; every persistence, tag, redundancy and execution call below goes through it,
     * so nothing except the constructor works before setup.
     */
    private IgnitionGateway context;
    /**
     * Created in configureComms and never reset to null, so after shutdown it still refers to the
     * stopped instance.
     */
    private CentralManagerImpl metroManager;
    private GatewayNetworkSecurityManager securityManager;
    private GanConnectionSecurityPlugin ganConnectionSecurityPlugin;
    private WSChannelManager channelMgr;
    private ServerStatusSystemTags statusTags;
    /**
     * Local identity made of the system name and redundancy role; updateServerId compares against
     * it to decide whether a restart is needed.
     */
    private ServerId localId;
    /**
     * Service handlers are held here so that configureServices can unregister and shut them down
     * before creating new ones.
     */
    private TagProviderServiceImpl tspHandler;
    private TagProviderServiceImpl2 tspHandler2;
    private TagHistoryServiceImpl thHandler;
    private AlarmQueryProviderServiceImpl almHandler;

    public GatewayAreaNetworkManagerImpl() {
        // Created here and again in startup if stop has cleared it, so a shutdown followed by
        // startup gets a fresh tag manager.
        this.statusTags = new ServerStatusSystemTags();
        logger = LoggerEx.newBuilder().build("GatewayNetwork.Manager");
        // Points the queue factory at this class's own class loader, so classes it loads resolve
        // the same way as this manager's.
        QueueFactory.get().setClassLoader(this.getClass().getClassLoader());
    }

    @Override
    public void onConnectionRemoved(RemoteSystemId remoteSystemId, @Nullable Connection.Direction direction) {
        boolean noOtherConnections = false;
        // A null direction means it is unknown, so both directions must be empty before the server
        // counts as gone.
        if (direction == null) {
            noOtherConnections = noIncomingConnections(remoteSystemId) && noOutgoingConnections(remoteSystemId);
        } else {
            switch (direction) {
                case Outgoing:
                    noOtherConnections = noIncomingConnections(remoteSystemId);
                    break;
                case Incoming:
                    noOtherConnections = noOutgoingConnections(remoteSystemId);
                    break;
            }
        }
        if (noOtherConnections) {
            statusTags.serverStateChanged(ServerId.fromString(remoteSystemId.getSystemName()), ServerState.NotDefined);
        }
    }

    private boolean noIncomingConnections(RemoteSystemId remoteSystemId) {
        // Loads every IncomingConnection record and matches them by system name only, so any
        // stored incoming record for that name counts, whatever its state.
        List<IncomingConnection> incomingConnections = context.getPersistenceInterface().query(new SQuery<>(IncomingConnection.META));
        return incomingConnections.stream().noneMatch(incoming -> incoming.getConnectionId().getSystemName().equals(remoteSystemId.getSystemName()));
    }

    private boolean noOutgoingConnections(RemoteSystemId remoteSystemId) {
        // Relies on channelMgr being non-null, which holds only between startup and stop.
        return channelMgr.getConnection(remoteSystemId).isEmpty();
    }

    public GatewayNetworkSecurityManager getSecurityManager() {
        return securityManager;
    }

    public void setup(IgnitionGateway gatewayContext, Properties initProps) throws Exception {
        // Codecs are registered before any communication is configured, so messages that carry
        // module objects or StreamingDataset values can be encoded once channels open.
        BundleUtil.get().addBundle(WSChannelSettings.class);
        MessageCodecFactory.get().registerCodec(new ModuleSerializationCodec(gatewayContext.getModuleManager()));
        // StreamingDataset values get their own codec; the arguments 1000 and true are passed
        // through unchanged to StreamingDatasetCodec.
        MessageCodecFactory.get().registerCodecForClasses(new StreamingDatasetCodec(1000, true), StreamingDataset.class);
        // context must be set before updatePersistentRecords, which reads the persistence
        // interface through it.
        context = gatewayContext;
        updatePersistentRecords();
        configureComms();
        // Runs after configureComms because a system-name property calls updateServerId, which
        // needs metroManager. channelMgr is normally still null at this point, so no channel
        // restart happens yet.
        initFromProperties(initProps);
        GatewayLoggingManager glm = context.getLoggingManager();
        LogPropertyRegistry registry = glm.getLogPropertyRegistry();
        // Each call to values() reads the live connection list, so the log property always offers
        // the currently known remote connection ids.
        registry.register(new LogPropertyDescriptorImpl("gan-remote-connection-id") {
            @Nonnull
            @Override
            public List<String> values() {
                return getAvailableConnections().stream()
                        .map(cw -> cw.getId().id)
                        .collect(Collectors.toList());
            }
        });

        // Offers the descriptive names of every server in the current status list. Like the
        // property above, it is computed when asked, not stored.
        registry.register(new LogPropertyDescriptorImpl("gan-remote-gateway-name") {
            @Nonnull
            @Override
            public List<String> values() {
                return getServerStatus().stream()
                        .map(serverStatus -> serverStatus.getServerId().toDescriptiveString())
                        .collect(Collectors.toList());
            }
        });
    }

    /**
     * Expects setup to have run: startupComms uses ganConnectionSecurityPlugin and metroManager,
     * which only configureComms creates.
     */
    public void startup() {
        if (channelMgr == null) {
            channelMgr = new WSChannelManager();
        }
        channelMgr.setConnectionRemovedListener(this);
        if (statusTags == null) {
            statusTags = new ServerStatusSystemTags();
        }
        try {
            // A failure here is only logged, so communication and the status tags still start even
            // without a working channel manager.
            channelMgr.startup(context, ConnectionFactoryRegistry.get());
            logger.info("WSChannel manager started.");
        } catch (Exception e) {
            logger.error("Error initializing channel manager.", e);
        }
        startupComms();
        // start also subscribes the tag manager to metroManager server events, which is how
        // serverStateChanged gets called.
        statusTags.start(context.getTagManager().getSystemTags());
        // Schedules statusTags.refresh every 5 seconds under this owner and name; stop unregisters
        // the same pair.
        context.getExecutionManager().register("GatewayAreaNetworkConnectionManager", "Connection Monitor", () -> statusTags.refresh(), 5, TimeUnit.SECONDS);
    }

    public void shutdown() {
        stop();
    }

    /**
     * Takes things down in the reverse of startup order: stop the monitor task, shut down the
     * tags, tear down the comms, and close the channel manager last. Each step logs its own
     * failure and the rest still run.
     */
    private void stop() {
        if (context != null) {
            try {
                context.getExecutionManager().unRegister("GatewayAreaNetworkConnectionManager", "Connection Monitor");
            } catch (Exception ex) {
                logger.error("Error un-registering Connection Monitor.", ex);
            }
        }
        if (statusTags != null) {
            try {
                statusTags.shutdown();
            } catch (Exception ex) {
                logger.error("Error shutting down statusTags.", ex);
            }
            // Cleared so that startup creates a fresh ServerStatusSystemTags next time.
            statusTags = null;
        }

        shutdownComms();

        if (channelMgr != null) {
            try {
                channelMgr.shutdown();
            } catch (Exception ex) {
                logger.error("Error shutting down channelManager.", ex);
            }
            // Cleared so that startup builds a new WSChannelManager on restart.
            channelMgr = null;
        }
    }

    /**
     * Turns flat properties of the form gateway.network.<index>.<field> into one GanSetupItem for
     * each index, and handles a system-name property as a possible new local id.
     */
    private void initFromProperties(Properties initProperties) {
        HashMap<String, Method> ganItemMap = new HashMap<>();
        String systemNameKey = SystemPropertiesRecord.SystemName.getColumnName();
        HashMap<Integer,GanSetupItem> ganSettingsMap = new HashMap<>();

        // create local map for reflection
        Method[] ganItemMethods = GanSetupItem.class.getDeclaredMethods();
        for (Method method: ganItemMethods) {
            // Keys are lowercased so that property field names match setters case-insensitively.
            // If two declared methods share a lowercased name, only the one stored last is kept.
            ganItemMap.put(method.getName().toLowerCase(), method);
        }

        // Handle the keys
        Set keySet = initProperties.keySet();
        Iterator keyIterator = keySet.iterator();
        // The prefix is 16 characters long, so the index starts right after "gateway.network.".
        int start = "gateway.network.".length();
        while (keyIterator.hasNext()) {
            String key = (String) keyIterator.next();
            String value = initProperties.getProperty(key);
            if (key.startsWith("gateway.network.")) {
                // handle gateway network settings and add them to the map
                int end = key.indexOf('.', start);
                String indexStr = key.substring(start, end);
                int index = Integer.parseInt(indexStr);
                String methodName = "set" + key.substring(end + 1).toLowerCase();

                // invoke the appropriate set method for ganItem
                if (ganItemMap.containsKey(methodName)) {
                    Method setter = ganItemMap.get(methodName);
                    GanSetupItem ganSettings = ganSettingsMap.get(index);
                    if (ganSettings == null) {
                        ganSettings = new GanSetupItem();
                    }
                    try {
                        // The string value is coerced to the setter's first parameter type. If
                        // coercion or invocation fails, only an error is logged and the item keeps
                        // its other fields.
                        Object convertedValue = TypeUtilities.coerce(value,setter.getParameterTypes()[0]);
                        setter.invoke(ganSettings, convertedValue);
                    } catch (Exception e) {
                        logger.errorf("Could not set value '%s' in GanSetupItem.%s" , value, setter.getName());
                    }
                    // Re-put after each setter so that a newly created item for this index is kept
                    // for the next key with the same index.
                    ganSettingsMap.put(index, ganSettings);
                }
            } else if (key.equals(systemNameKey)) {
                // possibly updated server id
                ServerId newLocalId = new ServerId(value, toMetroRole(context.getRedundancyManager().getCurrentState().getRole()));
                updateServerId(newLocalId);
            }
        }
        if (!ganSettingsMap.isEmpty()) {
            ganSettingsMap.forEach((index, ganSetup) -> {
                // Each index becomes one addGanConnection call; HashMap iteration sets the order,
                // so items are not handled in index order.
                addGanConnection(ganSetup);
            });
        }
    }

    /**
     * Only acts when the id actually changes, so repeated events with the same name and role cause
     * no restart.
     */
    protected void updateServerId(ServerId id) {
        if (localId == null || !(localId.equals(id))) {
            logger.infof("The system id has changed from '%s' to '%s'. The communication system will restart.", localId, id);
            localId = id;
            // metroManager is told first, then channels are restarted with the new id (only if the
            // channel manager exists).
            metroManager.updateServerId(localId);
            if (channelMgr != null) {
                channelMgr.restartChannels(Optional.of(id));
            }
        }
    }

    protected ServerId.Role toMetroRole(NodeRole nodeRole) {
        ServerId.Role role = ServerId.Role.Unspecified;
        // Only Backup and Master map to a metro role; any other node role becomes Unspecified.
        switch (nodeRole) {
            case Backup:
                role = ServerId.Role.Backup;
                break;
            case Master:
                role = ServerId.Role.Master;
                break;
        }
        return role;
    }

    /**
     *
     * @param shutdown if true, the services are only unregistered and not registered again.
     */
    protected void configureServices(boolean shutdown) {
        // Every existing handler is unregistered from the service manager and, where it has a
        // shutdown method, shut down, then cleared. Running this twice in a row is harmless.
        if (tspHandler != null) {
            metroManager.getServiceManager().unregisterService(TagProviderService.class);
            tspHandler.shutdown();
            tspHandler = null;
        }
        if (tspHandler2 != null) {
            metroManager.getServiceManager().unregisterService(TagProviderService2.class);
            tspHandler2.shutdown();
            tspHandler2 = null;
        }

        if (thHandler != null) {
            metroManager.getServiceManager().unregisterService(TagHistoryService.class);
            thHandler = null;
        }

        if (almHandler != null) {
            metroManager.getServiceManager().unregisterService(AlarmQueryProviderService.class);
            almHandler.shutdown();
            almHandler = null;
        }

        // Unregistered every time because no field tracks whether it was registered.
        metroManager.getServiceManager().unregisterService(GanNodeDetailsService.class);

        if (!shutdown) {
            // this service is just so that we can get read information about this node
            metroManager.getServiceManager().registerService(GanNodeDetailsService.class, new GanNodeDetailsServiceImpl());

            // tspHandler2 is built first because the older TagProviderServiceImpl takes it as a
            // constructor argument.
            tspHandler2 = new TagProviderServiceImpl2(context);
            metroManager.getServiceManager().registerService(TagProviderService2.class, tspHandler2);

            tspHandler = new TagProviderServiceImpl(context, tspHandler2);
            metroManager.getServiceManager().registerService(TagProviderService.class, tspHandler);

            almHandler = new AlarmQueryProviderServiceImpl(context);
            metroManager.getServiceManager().registerService(AlarmQueryProviderService.class, almHandler);

            thHandler = new TagHistoryServiceImpl(context);
            metroManager.getServiceManager().registerService(TagHistoryService.class, thHandler);
        }
    }


    /**
     * Reads the stored CREATE statement of WSCONNECTIONSETTINGS from SQLite's schema table. If it
     * still has the old SSL column, the rows are copied out as pojos and the table is dropped, so
     * the schema updater can recreate it. The rows are then saved again into the new table.
     */
    private void updatePersistentRecords() throws SQLException {
        List<GanSetupItem> connectionPojos = new ArrayList<>();
        //  A WSCONNECTIONSETTINGS table with the old SSL column is read into pojos and dropped,
        //  so the records can be recreated after the schema update.
        try (PersistenceSession session = context.getPersistenceInterface().getSession()) {
            // An empty result means the table does not exist yet, so there is nothing to migrate
            // and the schema updater simply creates it.
            List<List<Object>> results = session.getDBInterface().runQuery("select sql from SQLITE_MASTER where name = 'WSCONNECTIONSETTINGS'");
            if (!results.isEmpty()) {
                List<Object> subResults = results.get(0);
                if (!subResults.isEmpty()) {
                    String sql = (String)subResults.get(0);
                    if (!StringUtils.isBlank(sql)) {
                        if (sql.contains("\"SSL\" BOOLEAN DEFAULT 0")) {
                            List<WSConnectionSettings> connections = session.query(new SQuery<>(WSConnectionSettings.META));
                            connections.forEach(record -> connectionPojos.add(record.toPojo()));
                            session.getDBInterface().runUpdateQuery("DROP TABLE WSCONNECTIONSETTINGS");
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // Only the migration step is covered here; the schema update below still runs after a
            // logged failure.
            logger.error("SQLException thrown when attempting to update WSCONNECTIONSETTINGS", e);
        }
        context.getSchemaUpdater().updatePersistentRecords(
            WSChannelSettings.META,
            WSConnectionSettings.META,
            IncomingConnection.META,
            QueueOverrideSettings.META);
        // Runs after the schema update, so the saved records go into the new table layout.
        for (GanSetupItem pojo : connectionPojos) {
            WSConnectionSettings newRecord = context.getPersistenceInterface().createNew(WSConnectionSettings.META);
            newRecord.fromPojo(pojo);
            context.getPersistenceInterface().save(newRecord);
        }
    }

    @SuppressWarnings("Duplicates")
    protected void configureComms() {

        // Builds the first local id from the stored system name and current redundancy role; this
        // is the baseline that updateServerId compares against.
        localId = new ServerId(context.getSystemProperties().getSystemName(),
                toMetroRole(context.getRedundancyManager().getCurrentState().getRole()));
        securityManager = new GatewayNetworkSecurityManager(context);
        // The security manager is set up before metroManager is created because it is passed into
        // CentralManagerImpl.
        securityManager.setup();
        metroManager = new CentralManagerImpl(localId, securityManager, context.getMetricRegistry(), this);
        // The connection factory registry holds one global security plugin and a list of lifecycle
        // listeners, so shutdownComms removes metroManager from that list again.
        ConnectionFactoryRegistry.get().addConnectionLifecycleListener(metroManager);
        ganConnectionSecurityPlugin = new GanConnectionSecurityPlugin(context);
        ConnectionFactoryRegistry.get().setConnectionSecurityPlugin(ganConnectionSecurityPlugin);
    }

    /**
     * Order matters: listeners are attached, the stored proxy setting is applied, metroManager
     * starts, services are registered, and only then are channels restarted so they connect with
     * everything in place.
     */
    protected void startupComms() {

        // The plugin reports removed connections to onConnectionRemoved.
        ganConnectionSecurityPlugin.setConnectionRemovedListener(this);

        // attach listeners
        context.getRedundancyManager().addRedundancyStateListener(rsa);
        SystemPropertiesRecord.META.addRecordListener(rla);

        // Later edits to the channel settings record switch proxying on or off at once, but only
        // after metroManager exists.
        WSChannelSettings.META.addRecordListener(new RecordListenerAdapter<WSChannelSettings>() {
            @Override
            public void recordUpdated(WSChannelSettings record) {
                if (metroManager != null) {
                    metroManager.getRouteManager().setProxyingEnabled(record.isProxyEnabled());
                }
            }
        });

        // apply the stored proxying setting
        WSChannelSettings wssettings = context.getPersistenceInterface().find(WSChannelSettings.META, 0L);
        if (wssettings != null) {
            metroManager.getRouteManager().setProxyingEnabled(wssettings.isProxyEnabled());
        }

        metroManager.startup();
        configureServices(false);
        if (channelMgr != null) {
            channelMgr.restartChannels();
        }
    }

    protected void shutdownComms() {
        // Called without a null check, so it relies on configureComms having run.
        ganConnectionSecurityPlugin.removeIncomingConnectionListener();
        if (context != null) {
            context.getRedundancyManager().removeRedundancyStateListener(rsa);
            SystemPropertiesRecord.META.removeRecordListener(rla);
        }

        // true means services are only unregistered and not registered again.
        configureServices(true);

        if (channelMgr != null) {
            // false is passed through to shutdownChannels unchanged.
            channelMgr.shutdownChannels(false);
        }

        if (metroManager != null) {
            // Removed from the global registry before shutdown so the registry no longer sends
            // lifecycle events to a stopped manager.
            ConnectionFactoryRegistry.get().removeConnectionLifecycleListener(metroManager);
            metroManager.shutdown();
        }
    }

    /**
     * Fires on redundancy changes: it rebuilds the id with the new role, which restarts channels
     * only if the role changed, then passes on the activity level. Any level other than Active is
     * reported as Inactive.
     */
    private final RedundancyStateAdapter rsa = new RedundancyStateAdapter() {
        @Override
        public void redundancyStateChanged(RedundancyState newState) {
            updateServerId(new ServerId(context.getSystemProperties().getSystemName(),
                    toMetroRole(newState.getRole())));
            metroManager.updateActivityLevel(newState.getActivityLevel() == ActivityLevel.Active
                  ? ServerId.ActivityLevel.Active : ServerId.ActivityLevel.Inactive);
        }
    };

    /**
     * Fires when the system properties record is saved. Saving without a name change leaves the id
     * equal, so nothing restarts.
     */
    private final RecordListenerAdapter<SystemPropertiesRecord> rla = new RecordListenerAdapter<SystemPropertiesRecord>() {
        @Override
        public void recordUpdated(SystemPropertiesRecord record) {
            updateServerId(new ServerId(record.getSystemName(),
                toMetroRole(context.getRedundancyManager().getCurrentState().getRole())));
        }
    };

    public CentralManager getMetroManager() {
        return metroManager;
    }

    public ConnectionEvent.ConnectStatus getConnectionStatus(Long connId) {
        return channelMgr.getConnectionStatus(connId);
    }

    public ServerId getServerNameForConnection(Long connId) {
        // Returns null when the channel manager has no connection with that numeric id; otherwise
        // the connection's id is mapped to a server name by metroManager.
        Connection c = channelMgr.getConnection(connId.longValue());
        return c == null ? null : metroManager.getServerNameForConnection(c.getId());
    }

    @Override
    public Collection<ConnectionWatcher> getAvailableConnections() {
        return metroManager.getConnections();
    }

    public Collection<ConnectionWatcher> getInboundConnections() {
        // Builds a new list holding only the watchers that report an inbound connection.
        return metroManager.getConnections().stream()
                .filter(ConnectionWatcher::isInboundConnection)
                .collect(Collectors.toList());
    }

    @Override
    public void removeInboundConnections() {
        // The ids are collected into a list first, so unregisterConnection only runs after the
        // stream over getConnections() has finished.
        List<RemoteSystemId> ids = metroManager.getConnections().stream()
                .filter(ConnectionWatcher::isInboundConnection)
                .map(ConnectionWatcher::getId)
                .collect(Collectors.toList());
        ids.forEach(connId -> {
            // true is passed as the restart flag, and the reason text is passed along with it.
            metroManager.unregisterConnection(connId, true, "General settings change");
        });
    }

    @Override
    public Optional<ConnectionWatcher> getConnection(RemoteSystemId connectionId) {
        return metroManager.getConnection(connectionId);
    }

    @Override
    public ServerId getServerAddress() {
        return metroManager.getServerAddress();
    }

    public ServerId.ActivityLevel getRedundancyActivityLevel() {
        return metroManager.getRedundancyActivityLevel();
    }

    @Override
    public ServiceManager getServiceManager() {
        return metroManager.getServiceManager();
    }

    @Override
    public ServerState getServerState(ServerId serverAddress) {
        return metroManager.getServerState(serverAddress);
    }

    @Override
    public List<ServerStatus> getServerStatus() {
        return metroManager.getServerStatus();
    }

    @Override
    public List<ServerId> getKnownServers() {
        return metroManager.getKnownServers();
    }

    @Override
    public ServerInterface getServer(ServerId serverAddress) {
        return metroManager.getServer(serverAddress);
    }

    @Override
    public ServerInterface getServerIfKnown(ServerId serverAddress) {
        return metroManager.getServerIfKnown(serverAddress);
    }

    public void registerConnection(Connection connection) {
        metroManager.registerConnection(connection);
    }

    @Override
    public void unregisterConnection(final RemoteSystemId connectionId, boolean restart, String reason) {
        metroManager.unregisterConnection(connectionId, restart, reason);
    }

    @Override
    public void registerIntent(Intent intent) {
        metroManager.registerIntent(intent);
    }

    public Optional<Intent> retrieveIntent(String intentName) {
        return metroManager.retrieveIntent(intentName);
    }

    @Override
    public void unregisterIntent(String intentName) {
        // The only delegate here that tolerates a missing metroManager; the others need setup to
        // have run.
        if (metroManager != null)
            metroManager.unregisterIntent(intentName);
    }

    @Override
    public void addServerListener(ServerListener listener) {
        metroManager.addServerListener(listener);
    }

    public void addServerListener(ServerId server, ServerListener listener) {
        metroManager.addServerListener(server, listener);
    }

    @Override
    public void removeServerListener(ServerListener listener) {
        metroManager.removeServerListener(listener);
    }

    public void removeServerListener(ServerId server, ServerListener listener) {
        metroManager.removeServerListener(server, listener);
    }

    @Override
    public ServerId getServerNameForConnection(RemoteSystemId connectionId) {
        return metroManager.getServerNameForConnection(connectionId);
    }

    public ConnectionWatcher getConnectionForServer(ServerId remoteServerAddress) {
        return metroManager.getConnectionForServer(remoteServerAddress);
    }

    public boolean ganConnectionExists(String host, int port, boolean isSsl) {
        // A record matches only if host, port and SSL flag are all equal, so the same host and
        // port with SSL on and off count as separate connections.
        WSConnectionSettings record = context.getPersistenceInterface().queryOne(new SQuery<WSConnectionSettings>(WSConnectionSettings.META,
                SQueryMode.SFOR_UPDATE).eq(WSConnectionSettings.Host, host).eq(WSConnectionSettings.Port, port).eq(WSConnectionSettings.UseSSL, isSsl));
        return record != null;
    }

    /**
     * Stores the settings only when no connection type is set; any item with a type is ignored.
     * Existing records are matched on host and port alone, so a repeated item updates that record
     * rather than adding a duplicate.
     */
    public void addGanConnection(GanSetupItem ganSetup) {

        String connType = ganSetup.getConnectionType();
        if (connType == null) {
            // no connection type: store the settings as a connection settings record in the db
            List<WSConnectionSettings> records = context.getPersistenceInterface().query(new SQuery<>(WSConnectionSettings.META,
                    SQueryMode.SFOR_UPDATE).eq(WSConnectionSettings.Host, ganSetup.getHost()).eq(WSConnectionSettings.Port, ganSetup.getPort()));

            if (records.isEmpty()) {
                // create record
                WSConnectionSettings settings = context.getPersistenceInterface().createNew(WSConnectionSettings.META);
                settings.fromPojo(ganSetup);

                context.getPersistenceInterface().save(settings);

                try {
                    // Persistence record listeners are notified after the save; a failure here is
                    // logged and the saved record stays in place.
                    context.getPersistenceInterface().notifyRecordAdded(settings);
                }
                catch(Exception e) {
                    logger.error("Could not notify that a WSConnectionSettings record was added", e);
                }
            }
            else {
                // a record for this host and port already exists; update it with the new settings
                WSConnectionSettings settings = records.get(0);
                settings.fromPojo(ganSetup);
                logger.info(String.format("A Gateway Network connection already exists for host %s and port %d! The existing record will be updated.", ganSetup.getHost(), ganSetup.getPort()));
                context.getPersistenceInterface().save(settings);

                try {
                    context.getPersistenceInterface().notifyRecordUpdated(settings);
                }
                catch(Exception e) {
                    logger.error("Could not notify that a WSConnectionSettings record was updated", e);
                }
            }
        }
    }


    public void addRouteChangeListener(RouteChangeListener listener) {
        metroManager.addRouteChangeListener(listener);
    }

    public void removeRouteChangeListener(RouteChangeListener listener) {
        metroManager.removeRouteChangeListener(listener);
    }

    /**
     * Send back a pojo representation of a GAN setup settings record from the database
     *
     * @param settingsId ID of the WSConnectionSettings record we need to fetch details about
     * @return a GanSetupItem that contains the values of that particular record's settings
     */
    public GanSetupItem fromWSSettingsRecord (long settingsId) {
        // Returns null when no record has that id.
        GanSetupItem ganSetup = null;
        WSConnectionSettings record = context.getPersistenceInterface().find(WSConnectionSettings.META, settingsId);
        if (record != null) {
            ganSetup = record.toPojo();
        }
        return ganSetup;
    }

    public Optional<Date> getLastCommTime(ServerId serverAddress) {
        // Returns empty instead of failing when comms were never configured.
        if (metroManager != null) {
            return metroManager.getLastCommTime(serverAddress);
        }
        return Optional.empty();
    }

    protected class GanNodeDetailsServiceImpl implements GanNodeDetailsService {

        public GanNodeDetails getGanNodeDetails() {
            // Reads the channel manager's properties each time it is called, so it reflects the
            // current channel settings; it needs channelMgr to be running.
            return new GanNodeDetails(channelMgr.getProperties());
        }

        @Override
        public String getPlatformVersion() {
            return BundleUtil.get().getPlatformVersion().toParseableString();
        }
    }

    /**
     * Writes system tags for keeping track of the incoming and outgoing connected servers
     */
    protected class ServerStatusSystemTags extends AbstractGWSubStatusTagManager implements ServerListener {
        /**
         * Used as a concurrent set of servers that have tags; key and value are the same id. Its
         * iteration does not fail while serverStateChanged adds or removes entries.
         */
        private final ConcurrentMap<ServerId, ServerId> servers = new ConcurrentHashMap<>();

        @Override
        public void start(GatewaySystemTags tagManager) {
            super.start(tagManager);
            // Subscribing here means serverStateChanged events only arrive after startup.
            // onConnectionRemoved also calls it directly.
            metroManager.addServerListener(this);
        }

        @Override
        public void shutdown() {
            if (metroManager != null) {
                metroManager.removeServerListener(this);
            }
        }

        @Override
        protected void setupTags() {
        }

        @Override
        public void refresh() {
            // Runs every 5 seconds from the executor task. LastComm is written only when
            // metroManager has a time for that server, so a server that has never communicated
            // keeps its earlier value.
            for (ServerId server : servers.keySet()) {
                val(String.format("Gateway Network/%s/IsAvailable", server), metroManager.getServerState(server) == ServerState.Connected);
                metroManager.getLastCommTime(server).ifPresent(date -> {
                    val(String.format("Gateway Network/%s/LastComm", server), date);
                });
            }
        }

        /**
         * Tag paths use the ServerId's string form, for example "Gateway
         * Network/<id>/IsAvailable". NotDefined removes the whole per-server folder; any other
         * state makes sure both tags exist and sets IsAvailable to true only when the state is
         * Connected.
         */
        public void serverStateChanged(ServerId server, ServerState state) {
            String available = String.format("Gateway Network/%s/IsAvailable", server);
            if (state == ServerState.NotDefined) {
                context.getTagManager().getSystemTags().removeTag(
                    String.format("Gateway Network/%s", server));
                servers.remove(server);
            } else {
                // computeIfAbsent configures the two tags only the first time a server is seen. A
                // later NotDefined removes the entry, so the tags are configured again if the
                // server comes back.
                servers.computeIfAbsent(server, s -> {
                    cfg(String.format("Gateway Network/%s/IsAvailable", s), DataType.Boolean);
                    cfg(String.format("Gateway Network/%s/LastComm", s), DataType.DateTime);
                    return s;
                });
                val(available, state == ServerState.Connected);
            }
        }
    }

    /**
     * Restart a connection from a GAN Setup WSConnectionSettings record. Takes care of checking that there's a matching record first
     * @param wsConnectionSettingsId GAN Setup connection id value
     */
    public void restartConnection(Long wsConnectionSettingsId) {
        // A missing record leaves everything unchanged; otherwise the channel manager reloads that
        // connection, with true passed as its second argument.
        WSConnectionSettings record = context.getPersistenceInterface().find(WSConnectionSettings.META, wsConnectionSettingsId);
        if (record != null) {
            channelMgr.loadConnection(record, true);
        }
    }
}
