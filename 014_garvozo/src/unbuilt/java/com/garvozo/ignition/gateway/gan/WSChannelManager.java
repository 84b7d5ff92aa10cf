/*
 * Runs the gateway network websocket channel and keeps one outgoing Connection for each enabled
 * connection record, stored in ourConnections under that record's id. startup must run first: it
 * sets the context and registry fields, makes sure channel record 0 exists, installs servlets,
 * registers record listeners and applies queue overrides. restartChannels builds the shared
 * Properties from the channel settings, the redundancy role, the web server ports and an optional
 * keystore, then shuts the websocket factory down and registers it again. The record listeners
 * call restartChannels when the channel record changes and rebuild a single connection when a
 * connection record changes; shutdownChannels closes every connection and deinitializes the
 * factory.
 */
package com.garvozo.ignition.gateway.gan;

import com.google.common.collect.Maps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionFactory;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.common.ConnectionRemovedListener;
import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;
import com.garvozo.metro.impl.protocol.websocket.servlet.ServletInstallExternal;
import com.garvozo.metro.impl.queues.QueueFactory;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;

import fenmevik.dataset.SQuery;

public class WSChannelManager {

    /**
     * Pause between shutting down and starting again, used only when the channel was already
     * enabled before the restart.
     */
    public static final int RESTART_WAIT_MILLIS = 5000;

    /**
     * Set by startup; nearly every other method dereferences it, so none of them may run before
     * startup.
     */
    private IgnitionGateway context;
    private ConnectionFactoryRegistry registry;
    /**
     * Assigned only in restartChannels; serves as the factory's registration properties and as the
     * default values for each outgoing connection.
     */
    private Properties properties;
    private final LoggerEx logger = LoggerEx.newBuilder().build("gateway.gan.WSChannelManager");

    /**
     * Holds entries only for enabled records that loaded without error; it is emptied when the
     * channels shut down.
     */
    private final Map<Long, Connection> ourConnections;

    /**
     * Set to true at the start of startupChannel and back to false on a startup failure or in
     * shutdownChannels, which does nothing while it is false.
     */
    private boolean running = false;
    /**
     * Copy of the channel record's enabled flag from the last restartChannels; the earlier value
     * decides whether a restart has to shut down first.
     */
    private boolean enabled = false;
    /**
     * Exception from the last failed startupChannel, cleared after a successful start.
     */
    private Exception faultReason = null;

    /**
     * Called only when a deleted connection record had a live connection; shutdown sets it back to
     * null.
     */
    @Nullable
    private ConnectionRemovedListener connectionRemovedListener = null;

    public void setConnectionRemovedListener(ConnectionRemovedListener listener) {
        this.connectionRemovedListener = listener;
    }

    public WSChannelManager() {
        this.ourConnections = Maps.newConcurrentMap();
    }

    public boolean isRunning() {
        return running;
    }

    public Exception getFaultReason() {
        return faultReason;
    }

    /**
     * The schema update runs before the record is created, and ensureRecordExists runs before
     * resetServlets, because resetServlets reads record 0 through getSettings. Queue overrides are
     * pushed into the shared QueueFactory, keyed by each override's id.
     */
    public void startup(IgnitionGateway context, ConnectionFactoryRegistry registry) throws Exception {
        this.context = context;
        this.registry = registry;

        context.getSchemaUpdater().updatePersistentRecords(WSChannelSettings.META, WSConnectionSettings.META);

        WSChannelSettings settings = context.getLocalPersistenceInterface().createNew(WSChannelSettings.META);

        settings.setLong(WSChannelSettings.Id, 0L);
        // Ensure our configuration record is created
        context.getSchemaUpdater().ensureRecordExists(settings);

        resetServlets();

        WSChannelSettings.META.addRecordListener(channelSettingListener);
        WSConnectionSettings.META.addRecordListener(connSettingsListener);

        List<QueueOverrideSettings> overrides = context.getPersistenceInterface()
            .query(new SQuery<>(QueueOverrideSettings.META));

        QueueFactory factory = QueueFactory.get();

        overrides.forEach(o -> factory.setQueueOverrideProps(o.getId(), o.toProperties()));
    }

    public void restartChannels() {
        restartChannels(Optional.empty());
    }

    /**
     * When newSystemId is given, it becomes the local id and is also pushed into any
     * WebSocketFactory already registered; otherwise the id is built from the system name and the
     * redundancy role.
     */
    public void restartChannels(Optional<ServerId> newSystemId) {

        WSChannelSettings settings = getSettings();

        boolean wasEnabled = enabled;
        enabled = settings.isEnabled();

        String localAddress = context.getRedundancyManager().getLocalAddress();

        boolean useSsl = settings.requireSSL();

        Properties props = new Properties();

        ServerId.Role role;
        NodeRole nodeRole = context.getRedundancyManager().getSettings().getNodeRole();

        // Maps the redundancy role to a ServerId role, with Independent becoming Unspecified; the
        // role is used only on the path with no explicit id.
        switch (nodeRole) {
            case Independent:
                role = ServerId.Role.Unspecified;
                break;
            case Master:
                role = ServerId.Role.Master;
                break;
            case Backup:
                role = ServerId.Role.Backup;
                break;
            default:
                throw new RuntimeException(String.format("Unknown role %s in restartChannels", nodeRole));
        }

        String localSystemId;
        if (newSystemId.isPresent()) {
            // Lower-cased in the same way as the derived id, so the comparison with each factory's
            // current id is made against that form.
            localSystemId = newSystemId.get().toDescriptiveString().toLowerCase();

            // If we know of a websocket connection factory, update it to use the new system id.
            Collection<ConnectionFactory> factories = ConnectionFactoryRegistry.get().getFactories();
            for (ConnectionFactory factory : factories) {
                if (factory instanceof WebSocketFactory) {
                    WebSocketFactory aFactory = (WebSocketFactory) factory;
                    String currentLocalId = aFactory.getLocalSystemId();

                    if (!currentLocalId.equals(localSystemId)) {
                        aFactory.updateLocalSystemId(localSystemId);
                    }
                }
            }
        } else {
            ServerId theServerId = new ServerId(context.getSystemProperties().getSystemName(), role);
            localSystemId = theServerId.toDescriptiveString().toLowerCase();
        }

        props.setProperty("local.system.id", localSystemId);
        // Reads the persisted UUID, or creates and stores one.
        props.setProperty("localUUID", loadUuid());

        props.setProperty("webserver.host", localAddress);

        props.setProperty("webserver.http.port",
            TypeUtilities.toString(context.getWebResourceManager().getHttpPort()));

        props.setProperty("webserver.https.port",
            TypeUtilities.toString(context.getWebResourceManager().getMetroSslPort()));

        props.setProperty("webserver.use.ssl", useSsl ? "true" : "false");

        props.setProperty("webserver.app.path", "/system");

        props.setProperty("use.external.webserver", "true");
        // put rather than setProperty because the servlet context is an object, not a String.
        props.put("external.servlet.context", context.getWebResourceManager().getServletContext());

        // Numeric settings are stored as strings, as Properties values normally are.
        props.put("queue.receive.max.capacity", Integer.toString(settings.getInt(WSChannelSettings.Receive_Queue_Max)));
        props.put("queue.receive.threadpool.maxsize", Integer.toString(settings.getInt(WSChannelSettings.ReceiveThreads)));

        props.put("send.thread.max", Integer.toString(settings.getInt(WSChannelSettings.SendThreads)));

        props.put("websocket.session.idle.timeout", Integer.toString(settings.getInt(WSChannelSettings.WebsocketSessionIdleTimeout)));

        // Relative path, so it is resolved against the process working directory; every SSL
        // property, the two-way auth flag included, is set only when this file exists.
        File sslFile = new File("webserver" + File.separator + "metro-keystore");
        if (sslFile.exists()) {
            props.setProperty("webserver.ssl.keystore.path", sslFile.getAbsolutePath());

            // A JVM system property can override the keystore password; otherwise a built-in
            // default applies.
            String metroKeystorePW = System.getProperty("metro.keystore.password", "metro");
            props.setProperty("webserver.ssl.keystore.password", metroKeystorePW);
            props.setProperty("webserver.ssl.keystore.cert.alias",
                context.getWebResourceManager().getMetroKeystoreAlias());

            props.setProperty("webserver.ssl.accepted.certs.path",
                context.getSystemManager().getDataDir().getPath() + File.separator + "certificates" + File.separator
                    + "gateway_network");
            props.setProperty("ssl.require.two.way.auth", Boolean.toString(settings.requireTwoWayAuth()));

        }

        // Servlets are reinstalled to match the current enabled flag before the new properties
        // replace the old ones.
        resetServlets();
        this.properties = props;

        // Enabled and previously enabled: shut down with restart, wait 5000 ms, start. Enabled and
        // previously disabled: start at once. Disabled: shut down, which has no effect if nothing
        // is running. An interrupt during the wait is swallowed.
        if (enabled) {
            if (wasEnabled) {
                shutdownChannels(true);
                try {
                    Thread.sleep(RESTART_WAIT_MILLIS);
                } catch (Exception ignored) {
                }
            }

            startupChannel();

        } else {
            shutdownChannels(false);
        }

        // Inbound connections are dropped on every restart, whether or not the channel ends up
        // enabled.
        context.getGatewayAreaNetworkManager().removeInboundConnections();

        logger.debugf("Gateway network channel manager settings modified. Enabled: %s, Running: %s", settings.isEnabled(),
            this.running);
    }

    /**
     * returns the locally random generated UUID used for connecting.
     * If no UUID is stored yet, a new one is generated and written to the local file.
     *
     * @return String by UUID
     */
    private String loadUuid() {

        // A read failure is logged and handled like a missing file, so a new UUID is generated and
        // written over the unreadable file.
        String uuid = null;
        try {
            uuid = getLocalGanUuid();

        } catch (Exception e) {
            logger.error("Exception when looking up local metro UUID", e);
        }

        // need both exception and null check because getLocalGanUuid() returns null when no uuid file exists yet.
        if (uuid == null) {
            // If the write fails, this UUID is still returned but nothing is saved, so the next
            // call generates a different one.
            UUID newId = UUID.randomUUID();
            FileWriter writer = null;
            try {
                uuid = newId.toString();
                writer = new FileWriter(IgnitionGateway.get().getSystemManager().getDataDir().toPath()
                    .resolve(".uuid").toFile(), StandardCharsets.UTF_8);
                writer.write(uuid);

                writer.flush();
            } catch (IOException e) {
                logger.error("New metro UUID could not be written to file", e);
            } finally {
                IOUtils.closeQuietly(writer);
            }
        }

        return uuid;
    }

    /**
     * running is set first so that, on failure, shutdownChannels in the catch actually
     * deinitializes the partly registered factory.
     */
    protected void startupChannel() {
        try {
            running = true;
            // Added to the shared properties, so connections created later inherit the metric
            // registry as a default value.
            properties.put("metricRegistryHook", context.getMetricRegistry());
            registry.addFactory("com.ia.websocket.factory", WebSocketFactory.class, properties);

            loadAllConnections();

            faultReason = null;

            logger.info("GAN channel manager started successfully.");
        } catch (Exception e) {
            logger.error("Error starting GAN channel manager.", e);
            shutdownChannels(false);
            running = false;
            faultReason = e;
        }
    }

    /**
     * doRestart is passed on to every connection together with the matching reason text.
     */
    public void shutdownChannels(boolean doRestart) {
        String reason = doRestart ? "Restarting GAN channel manager for settings change"
            : "Shutting down GAN channel manager";
        if (running) {
            logger.infof(reason);

            running = false;
            try {
                // Each connection is shut down before the map is cleared; the factory is
                // deinitialized in a separate try, so a failure here does not skip that step.
                ourConnections.values().forEach(c -> c.shutdown(doRestart, reason));
                ourConnections.clear();
                logger.debug("Connections in channel manager shut down.");
            } catch (Exception e) {
                logger.error("Error shutting down existing connections.", e);
            }

            try {
                ConnectionFactory f = registry.getFactory("com.ia.websocket.factory");
                if (f != null) {
                    f.deInitialize();
                }
            } catch (Exception e) {
                logger.error("Error deinitializing connection factory", e);
            }
        }
    }

    /**
     * Removes the listeners and the required servlets only; it does not call shutdownChannels
     * itself.
     */
    public void shutdown() {
        WSChannelSettings.META.removeRecordListener(channelSettingListener);
        WSConnectionSettings.META.removeRecordListener(connSettingsListener);
        List<ServletInstallExternal> servlets = WebSocketFactory.getRequiredServletsExternal();
        for (ServletInstallExternal servlet : servlets) {
            context.getWebResourceManager().removeServlet(servlet.getName());
        }
        connectionRemovedListener = null;
    }

    /**
     * Any change to the channel record triggers a full restartChannels.
     */
    private final RecordListenerAdapter<WSChannelSettings> channelSettingListener =
        new RecordListenerAdapter<WSChannelSettings>() {
            @Override
            public void recordUpdated(WSChannelSettings record) {
                restartChannels();
            }
        };

    /**
     * An added or updated connection record rebuilds just that one connection; a deletion destroys
     * it.
     */
    private final RecordListenerAdapter<WSConnectionSettings> connSettingsListener =
        new RecordListenerAdapter<WSConnectionSettings>() {
            @Override
            public void recordUpdated(WSConnectionSettings wsConnectionSettings) {
                loadConnection(wsConnectionSettings, false);
            }

            @Override
            public void recordAdded(WSConnectionSettings wsConnectionSettings) {
                loadConnection(wsConnectionSettings, false);
            }

            @Override
            public void recordDeleted(KeyValue keyValue) {
                RemoteSystemId remoteSystemId = destroyConnection(keyValue.getAsLong(),
                    "Outgoing connection record deleted");

                // The listener is told only when a live connection existed for the deleted id.
                if (remoteSystemId != null) {
                    if (connectionRemovedListener != null) {
                        connectionRemovedListener.onConnectionRemoved(remoteSystemId, Connection.Direction.Outgoing);
                    }
                }
            }
        };

    /**
     * Enabled installs the required servlets and disabled installs the dummy ones; each name is
     * removed before it is added, so adding again does not collide with an existing registration.
     */
    private void resetServlets() {
        WSChannelSettings settings = getSettings();
        List<ServletInstallExternal> servlets;

        if (settings.isEnabled()) {
            servlets = WebSocketFactory.getRequiredServletsExternal();
        } else {
            servlets = WebSocketFactory.getDummyServletsExternal();
        }

        for (ServletInstallExternal servlet : servlets) {
            context.getWebResourceManager().removeServlet(servlet.getName());
        }

        for (ServletInstallExternal servlet : servlets) {
            context.getWebResourceManager().addServlet(servlet.getName(), servlet.getServletClass());
        }
    }

    /**
     * Looks the factory up through the static registry singleton, not the registry field; being
     * protected, it can be overridden.
     */
    protected ConnectionFactory getFactory(String factoryId) {
        return ConnectionFactoryRegistry.get().getFactory(factoryId);
    }

    /**
     * Record 0 is the one created in startup.
     */
    private WSChannelSettings getSettings() {
        return context.getLocalPersistenceInterface().find(WSChannelSettings.META, 0L);
    }

    public Properties getProperties() {
        return properties;
    }

    protected void loadAllConnections() {
        List<WSConnectionSettings> connections = context.getPersistenceInterface()
            .query(new SQuery<>(WSConnectionSettings.META));

        // Disabled records are filtered out inside loadConnection, after any old connection for
        // them has been destroyed.
        connections.forEach(aConnection -> loadConnection(aConnection, false));
    }

    protected void loadConnection(WSConnectionSettings conn, boolean manualReset) {

        String reason = manualReset ? "Connection manually reset" : "Connection added or modified";

        try {
            // Any existing connection for this id is destroyed first, so an update replaces it and
            // a record that is now disabled ends up with no connection.
            destroyConnection(conn.getId(), reason);

            boolean isEnabled = conn.isEnabled();

            logger.debugf("Connection '%s' modified. Enabled: %s", conn.getName(), isEnabled);

            if (isEnabled) {
                ConnectionFactory f = getFactory("com.ia.websocket.factory");
                if (f == null) {
                    throw new IllegalArgumentException("Unknown connection factory '" + conn.getFactoryId() + "'");
                }

                Properties connProps = new Properties();
                // The record's own properties take precedence and the channel properties only fill
                // gaps. For example, if the record sets send.thread.max=2 and the channel has 4,
                // the connection gets 2.
                conn.getConnectProperties().forEach(connProps::put);
                getProperties().forEach((k, v) -> {
                    if (!connProps.containsKey(k))
                        connProps.put(k, v);
                });

                // These two entries are set last, so they overwrite any values of the same name
                // from either source.
                connProps.put("WSConnectionSettingsId", conn.getId());
                connProps.put("outbound", "true");

                Connection c = f.createConnection(connProps);
                ourConnections.put(conn.getId(), c);
            }

        } catch (Exception e) {
            // Errors are caught per record, so one bad record does not stop loadAllConnections
            // from loading the others.
            logger.error(String.format("Error loading connection '%s'", conn.getName()), e);
        }
    }

    /**
     * Close and destroy a connection.
     *
     * @param id     the id of the connection settings object.
     * @param reason a reason why the connection is being removed; used in logging and in messages to remotes.
     * @return the RemoteSystemId that was previously associated with this connection settings object.
     */
    @Nullable
    protected RemoteSystemId destroyConnection(Long id, String reason) {
        // The entry is removed from the map first. If the factory cannot be found, the
        // connection's id is still returned but the factory never destroys the connection.
        Connection conn = ourConnections.remove(id);
        RemoteSystemId remoteSystemId = null;
        ConnectionFactory ourFactory = null;
        if (conn != null) {
            String factoryId = "com.ia.websocket.factory";
            ourFactory = getFactory(factoryId);
            remoteSystemId = conn.getId();
        }
        if (conn != null && ourFactory != null) {
            logger.debugf("Shutting down connection '%s'/%s", conn.getId(), id);

            ourFactory.destroyConnection(conn.getId(), reason);
        }
        return remoteSystemId;
    }

    public ConnectionEvent.ConnectStatus getConnectionStatus(long id) {
        Connection c = ourConnections.get(id);
        // Unknown for any id not in the map, whether the record is disabled, failed to load or has
        // not been loaded yet.
        return c == null ? ConnectionEvent.ConnectStatus.Unknown : c.getStatus();
    }

    public Connection getConnection(long id) {
        return ourConnections.get(id);
    }

    /**
     * Matches on system name alone, ignoring role, and returns the first match in map iteration
     * order.
     */
    public Optional<Connection> getConnection(RemoteSystemId id) {
        return ourConnections.values().stream()
            .filter(connection -> connection.getId().getSystemName().equals(id.getSystemName())).findFirst();
    }

    /**
     * Returns null when the .uuid file is missing and otherwise the whole file content unchanged;
     * an IOException is wrapped together with the file path.
     */
    public static String getLocalGanUuid() throws Exception {
        String uuid = null;
        File uuidFile = new File(IgnitionGateway.get().getSystemManager().getDataDir().getPath() + File.separator
            + ".uuid");
        if (uuidFile.exists()) {
            FileReader reader = null;
            try {
                reader = new FileReader(uuidFile, StandardCharsets.UTF_8);
                uuid = IOUtils.toString(reader);
            } catch (IOException e) {
                throw new Exception("Metro UUID could not be read from " + uuidFile.getPath(), e);
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }

        return uuid;
    }
}
