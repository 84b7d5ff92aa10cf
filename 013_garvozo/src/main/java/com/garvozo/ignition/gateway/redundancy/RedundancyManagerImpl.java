/*
 * Runs the gateway's redundancy subsystem. It decides whether this node acts as Independent,
 * Master or Backup, and swaps in the matching state manager when settings or the license change.
 * Settings come from a properties store on disk, have old keys migrated into the web server
 * configuration, and are written back whenever the in-memory copy changes. Messages between nodes
 * are routed by protocol name to registered handlers, which queue them while the subsystem is
 * being initialized or rebuilt. At startup it also restores a gateway backup archive into the data
 * directory and may schedule a repeating push of backup-node local files to the peer.
 */
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gateway.GatewayAddressGroup;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.messages.RedundancyMessage;
import com.garvozo.ignition.common.messages.RedundancyMessageHandler;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.resourcecollection.Snapshot;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.garvozo.ignition.gateway.ContextStartup;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.gan.protoserializers.RedundancyMsgSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.ActivityLevelSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.BasicRedundancyDiffSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.BasicRedundancySnapshotSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.NodeInfoSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.ProviderManifestSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.RedundancyDiffSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.RedundancyResourceDiffSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.RedundancyResourceSnapshotSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.RedundancySignatureSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.RedundancySnapshotSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.RegistrationResultSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.StateSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.TrustManagerDiffsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.TrustManagerDigestSnapshotsSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.redundancy.VersionTokenSerializer;
import com.garvozo.ignition.gateway.gan.protoserializers.resource.ResourceSnapshotSerializer;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.resources.LocalSystemPropertiesResource;
import com.garvozo.ignition.gateway.project.IgnitionProjectManager;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RegistrationResult;
import com.garvozo.ignition.gateway.redundancy.services.GatewayRedundancyService;
import com.garvozo.ignition.gateway.redundancy.settings.BasicRedundancySettings;
import com.garvozo.ignition.gateway.redundancy.settings.OldClusterSettings;
import com.garvozo.ignition.gateway.redundancy.settings.PersistantRedundancySettings;
import com.garvozo.ignition.gateway.redundancy.state.AbstractStateManager;
import com.garvozo.ignition.gateway.redundancy.state.BackupStateManager;
import com.garvozo.ignition.gateway.redundancy.state.MasterStateManager;
import com.garvozo.ignition.gateway.redundancy.state.SynchronizationManager;
import com.garvozo.ignition.gateway.redundancy.state.sync.ProviderManifest;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.ConfigResourceSynchronizer;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.ProjectSynchronizer;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.RedundancyResourceDiff;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.RedundancyResourceSnapshot;
import com.garvozo.ignition.gateway.redundancy.types.AbstractSynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancyDiff;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.HistoryLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyDiff;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySignature;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.ignition.gateway.server.WebServerConfig;
import com.garvozo.ignition.gateway.server.WebServerManager;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagConfigSynchronizer;
import com.garvozo.ignition.gateway.util.BackupRestoreDelegate;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;
import com.garvozo.ignition.gateway.web.pages.config.routes.api.v1.BackupRoutes;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ex.ServiceUnavailableException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.event.EventListenerList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Acts both as the public redundancy facade and as a listener on its own state manager. Events
 * raised by whichever manager is current flow back through notifyCurrentStateChanged and
 * notifyConnectionStateChanged to the registered listeners.
 */
public class RedundancyManagerImpl implements RedundancyManager, RedundancyStateListener {
    /**
     * Legacy keys that loadPersistentSettings moves out of the redundancy properties; each one is
     * removed after it is read.
     */
    private static final String REDUNDANCY_AUTODETECT_HTTP = "redundancy.autodetecthttp";
    private static final String REDUNDANCY_BACKUP_FAILOVER_TIMEOUT = "redundancy.backupfailovertimeout";
    private static final String REDUNDANCY_BACKUP_RECONNECT_PERIOD = "redundancy.backupreconnectperiod";

    private static final String RESTORE_DECOMPRESS_MSG = "Restoring: decompressing ";
    private static final String PROJECTS_DIR = "projects/";
    private static final String MODULES_DIR = "modules/";
    private static final String USER_LIB_DIR = "user-lib/";
    private static final String JDBC_DIR = USER_LIB_DIR + "jdbc";
    private static final String PYLIB_DIR = USER_LIB_DIR + "pylib";

    private static final String OPCUA_DIR = "opcua/";

    private static final String INVALID_ZIP_ENTRY_MSG = "Invalid entry with name '%s'";

    /**
     * Matched against the whole entry name, so only entries under user-lib/pylib/collections/ are
     * kept out of the pylib handler.
     */
    private static final Pattern pyLibExclusionPattern = Pattern.compile("user-lib/pylib/collections/.*");

    /**
     * Shared by the registration in doBasicRestore and the unregister calls in shutdown and
     * RedundantBackupDelivery; all three use the group "redundancy".
     */
    private static final String REDUNDANT_BACKUP_DELIVERY_TASK = "RedundantBackupDelivery";

    /**
     * Milliseconds that ExecuteTask.waitForResult waits before reporting a timeout, which is two
     * minutes.
     */
    private static final int TASK_EXECUTE_TIMEOUT = 120000;
    private final LoggerEx log;
    /**
     * Maps a protocol name to its handler; queueable registrations are stored as QueueableHandler
     * wrappers. Iterating the values must hold the map's own lock, as setQueued does, because a
     * synchronized map does not lock its views.
     */
    private final Map<String, RedundancyMessageHandler> protocols = Collections.synchronizedMap(new HashMap<>());

    /**
     * Starts true, so handlers registered before startup finishes are created in queueing mode;
     * setQueued keeps this flag and every wrapper in step.
     */
    private boolean queued = true;

    /**
     * Epoch milliseconds until which the network counts as temporarily down, or -1 when no such
     * window is active.
     */
    private long networkTemporarilyDownUntil = -1L;

    private GatewayContext context;

    /**
     * Lock object handed out by getConfigLock; nothing in this class synchronizes on it itself.
     */
    private final Object configObject = new Object();

    /**
     * The live settings object. getSettings returns copies of it, applySettings copies new values
     * into it, and each state manager receives this same reference when it is created.
     */
    RedundancySettings settings;
    private SynchronizationManager syncMgr;
    private AbstractStateManager stateMgr;
    private TagConfigSynchronizer tagConfigSynchronizer;

    private final EventListenerList listenerList = new EventListenerList();

    private RedundancyStateTagDriver statusTags;

    /**
     * Role of the state manager most recently built by createStateManager; compared with the role
     * derived from the license to decide whether a rebuild is needed.
     */
    private NodeRole currentRole = NodeRole.Independent;

    /**
     * Set when a restore schedules delivery of backup-node files and cleared by the delivery task
     * on success. It is volatile because the task runs under the execution manager while shutdown
     * reads the flag.
     */
    private volatile boolean backupDeliveryPending = false;


    public RedundancyManagerImpl() {
        log = LoggerEx.newBuilder()
            .eventSystem("redundancy")
            .mdcContext("redundant-provider", "system")
            .build("Redundancy.Manager");
    }

    protected LoggerEx getLogger() {
        return log;
    }

    protected GatewayContext getContext() {
        return context;
    }

    /**
     * Messages are accepted only while the context is STARTING or RUNNING; dispatchMessage throws
     * in every other state and when setup has not run.
     */
    private boolean isContextReady() {
        return context != null &&
            (context.getState() == ContextState.RUNNING || context.getState() == ContextState.STARTING);
    }

    @Override
    public PeerStatus getPeerConnectionStatus() {
        return getStateManager().getPeerConnectionStatus();
    }

    /**
     * syncMgr is created in setup, so providers can only be registered or unregistered after setup
     * has run.
     */
    @Override
    public void registerSynchronizedStateProvider(AbstractSynchronizedStateProvider<?, ?> provider) {
        syncMgr.registerProvider(provider);
        getLogger().debugf("Registered synchronized state provider '%s'", provider.getId());
    }

    @Override
    public void unregisterSynchronizedStateProvider(String id) {
        syncMgr.unregisterProvider(id);
        getLogger().debugf("Unregistered runtime state provider '%s'", id);
    }


    @Override
    public RedundancyState getCurrentState() {
        return getStateManager().getCurrentState();
    }

    /**
     * Null until setup runs; replaced whenever applySettings rebuilds the manager.
     */
    public AbstractStateManager getStateManager() {
        return stateMgr;
    }

    /**
     * Read from the running state manager's state, so the answer follows the role that manager
     * reports, not the role saved in settings.
     */
    @Override
    public boolean isRedundancyEnabled() {
        return getCurrentState().getRole() != NodeRole.Independent;
    }

    @Override
    public boolean isActive() {
        return getCurrentState().getActivityLevel() == ActivityLevel.Active;
    }

    @Override
    public boolean isMaster() {
        return getCurrentState().getRole().actsAsMaster();
    }

    /**
     * On an Independent node the state manager throws UnsupportedOperationException, and so does
     * forceConfigurationSync below.
     */
    @Override
    public void requestPeerActivityLevel(ActivityLevel level) {
        log.infoEvent(String.format("Peer activity level request initiated (force-failover). Requested peer level: %s", level));
        getStateManager().requestPeerActivityLevel(level);
    }

    @Override
    public void forceConfigurationSync() {
        log.infoEvent("Forced configuration sync initiated.");
        getStateManager().forceFullPulls();
    }

    /**
     * Must run before either startup method. It builds the settings, the synchronization manager
     * with its three providers, and the first state manager. An unreadable disk store falls back
     * to defaults; a LocalInterface value in the init file overrides the stored bind address and
     * is saved. On the Maker edition any non-Independent role is forced back to Independent and
     * persisted.
     */
    public void setup(GatewayContext context) {
        this.context = context;

        PersistantRedundancySettings diskSettings = loadPersistentSettings();
        if (diskSettings == null) {
            log.warn("Unable to load redundancy settings from disk, will use default settings");
            settings = new BasicRedundancySettings();
        } else {
            settings = diskSettings;

            diskSettings.setMaxStorageFrequencyMS(0);
            diskSettings.copyFrom(settings);
        }

        // The cast requires the context to be an IgnitionGateway; LocalInterface is the only
        // init-file key read here, and settings are saved only if it was present.
        Properties props = ((IgnitionGateway) context).getInitFileProperties();
        if (!props.isEmpty()) {
            boolean dirty = false;
            if (props.containsKey("LocalInterface")) {
                settings.setLocalInterfaceBind(props.getProperty("LocalInterface"));
                dirty = true;
            }

            if (dirty) {
                saveSettings();
            }
        }

        if (PlatformEdition.isMaker() && NodeRole.Independent != settings.getNodeRole()) {
            getLogger().error("This platform edition does not support redundancy. This gateway's redundancy node role has been set to Independent.");
            settings.setNodeRole(NodeRole.Independent);
            saveSettings();
        }

        syncMgr = new SynchronizationManager(context);
        syncMgr.registerProvider(new ConfigResourceSynchronizer(getContext()));
        syncMgr.registerProvider(new ProjectSynchronizer(getContext()));
        tagConfigSynchronizer = new TagConfigSynchronizer(getContext());
        syncMgr.registerProvider(tagConfigSynchronizer);

        // Built after the synchronizers are registered because the manager receives syncMgr.
        // Registering this class as its listener is what lets state changes reach
        // notifyCurrentStateChanged.
        stateMgr = createStateManager();
        stateMgr.addRedundancyStateListener(this);

        registerProtobufSerializers();
    }


    /**
     * Binds each redundancy message and state type to its protobuf serializer in the shared
     * registry so these types can be encoded for the gateway network; setup calls it as its last
     * step.
     */
    protected void registerProtobufSerializers() {
        MetroProtobufRegistry protobufRegistry = MetroProtobufRegistry.get();

        protobufRegistry.register(new ActivityLevelSerializer(), ActivityLevel.class);
        protobufRegistry.register(new RedundancySnapshotSerializer(), RedundancySnapshot.class);
        protobufRegistry.register((ProtobufSerializable) new ResourceSnapshotSerializer(), Snapshot.class);
        protobufRegistry.register(new BasicRedundancySnapshotSerializer(), BasicRedundancySnapshot.class);
        protobufRegistry.register(new RedundancyResourceSnapshotSerializer(), RedundancyResourceSnapshot.class);
        protobufRegistry.register(new RedundancySignatureSerializer(), RedundancySignature.class);
        protobufRegistry.register(new RedundancyDiffSerializer(), RedundancyDiff.class);
        protobufRegistry.register(new BasicRedundancyDiffSerializer(), BasicRedundancyDiff.class);
        protobufRegistry.register(new RedundancyResourceDiffSerializer(), RedundancyResourceDiff.class);
        protobufRegistry.register(new NodeInfoSerializer(), NodeInfo.class);
        protobufRegistry.register(new RegistrationResultSerializer(), RegistrationResult.class);
        protobufRegistry.register((ProtobufSerializable) new ResourceSnapshotSerializer(), Snapshot.class);
        protobufRegistry.register(new ProviderManifestSerializer(), ProviderManifest.class);
        protobufRegistry.register(new VersionTokenSerializer(), VersionToken.class);
        protobufRegistry.register(new StateSerializer(), State.class);
        protobufRegistry.register((ProtobufSerializable) new RedundancyMsgSerializer(), RedundancyMessage.class);
        protobufRegistry.register(new TrustManagerDiffsSerializer(), AbstractStateManager.GatewayNetworkTrustListManagerDiffs.class);
        protobufRegistry.register(new TrustManagerDigestSnapshotsSerializer(), AbstractStateManager.GatewayNetworkTrustListManagerDigestSnapshots.class);
    }

    /**
     * Order matters. Handlers queue messages while the backup archive is restored and the rest of
     * the gateway starts. The synchronizers, the tag config listener and the state manager then
     * start, and only after that are queued messages released. Role evaluation runs last, and
     * again on each platform license change, so a license carrying the backup flag rebuilds the
     * node as a Backup.
     */
    public void startup(ContextStartup startupState) throws Exception {
        setQueued(true);

        // Returns at once when the startup state has no backup file or the file is missing, so a
        // normal boot goes straight to startupInternal.
        doBasicRestore(startupState);
        ((IgnitionGateway) context).startupInternal(startupState);

        syncMgr.start();
        context.getConfigurationManager().addListener(tagConfigSynchronizer);

        stateMgr.start();

        setQueued(false);


        context.getLicenseManager().addPlatformLicenseStateUpdateListener(e -> evaluateRole());
        evaluateRole();   // apply the role dictated by the current license
    }

    /**
     * Second-phase startup for the system status tags. It needs the tag manager's system tags, and
     * registers the driver as a listener so later state changes keep the tags current.
     */
    public void startup() throws Exception {
        statusTags = new RedundancyStateTagDriver();
        statusTags.start(getContext().getTagManager().getSystemTags());
        addRedundancyStateListener(statusTags);
    }

    /**
     * Runs setup and starts the state manager without a restore, gateway startup or message
     * release, so handlers stay in queueing mode.
     */
    protected void testStartup(GatewayContext context) {
        setup(context);
        stateMgr.start();
    }

    /**
     * Stops the status tags first, then the state manager, then persists the settings; a delivery
     * task scheduled by a restore is unregistered only if it is still pending.
     */
    public void shutdown() {
        if (statusTags != null) {
            removeRedundancyStateListener(statusTags);
            statusTags.shutdown();
            statusTags = null;
        }

        if (stateMgr != null) {
            stateMgr.stop();
        }

        saveSettings();

        if (backupDeliveryPending) {
            context.getExecutionManager().unRegister("redundancy", REDUNDANT_BACKUP_DELIVERY_TASK);
        }
    }

    /**
     * Returns the disk-backed object itself, or null when loading failed.
     */
    protected RedundancySettings loadSettings() {
        return loadPersistentSettings();
    }

    /**
     * Opens the properties store in the data directory and migrates it. A brand-new store is
     * seeded from the old cluster settings when they exist. An existing store has its deprecated
     * web-server keys moved into the web server configuration and its obsolete keys removed. Any
     * exception is logged and returns whatever was built so far, which is null if the store itself
     * could not be opened.
     */
    private PersistantRedundancySettings loadPersistentSettings() {
        File home = context.getSystemManager().getDataDir();

        PersistantRedundancySettings persistentSettings = null;

        OldClusterSettings oldSettings = new OldClusterSettings(home);
        try {
            persistentSettings = new PersistantRedundancySettings(home);

            if (persistentSettings.isNew() && oldSettings.exists()) {
                oldSettings.applyTo(persistentSettings);
            }
            // handle with any deprecations here
            else if (!persistentSettings.isNew()) {
                // handle any deprecations from the process of moving web server admin to web settings related:
                WebServerManager webServerManager = ((WebResourceManagerImpl) context.getWebResourceManager()).getWebServerManager();
                WebServerConfig webServerConfig = webServerManager.getConfig();
                assert webServerConfig != null;

                // The public-address values start from the current web server config and change
                // only through migrated keys; this flag records whether anything must be pushed
                // back.
                boolean publishWebServerChanges = false;
                boolean autoDetectPublicAddress = webServerConfig.isAutoDetectPublicAddress();
                String publicAddress = webServerConfig.getPublicAddress().orElse(null);
                Integer publicHttpPort = webServerConfig.getPublicHttpPort().orElse(null);
                Integer publicHttpsPort = webServerConfig.getPublicHttpsPort().orElse(null);


                // web server admin settings
                if (persistentSettings.getProperty(REDUNDANCY_BACKUP_RECONNECT_PERIOD) != null) {
                    // The reconnect period and failover timeout values are only dropped; they are
                    // not carried over anywhere.
                    persistentSettings.removeIntermediate(REDUNDANCY_BACKUP_RECONNECT_PERIOD);
                }

                if (persistentSettings.getProperty(REDUNDANCY_BACKUP_FAILOVER_TIMEOUT) != null) {
                    persistentSettings.removeIntermediate(REDUNDANCY_BACKUP_FAILOVER_TIMEOUT);
                }

                // When the old auto-detect key is present its value replaces the web server's
                // current flag and forces a publish.
                if (persistentSettings.getProperty(REDUNDANCY_AUTODETECT_HTTP) != null) {
                    autoDetectPublicAddress = Boolean.parseBoolean(persistentSettings.getProperty(REDUNDANCY_AUTODETECT_HTTP));
                    publishWebServerChanges = true;
                    persistentSettings.removeIntermediate(REDUNDANCY_AUTODETECT_HTTP);
                }

                // With auto-detect off, one stored HTTP address becomes the public address and
                // port pair. Example: three stored addresses and no override property give index
                // 2, the last one.
                if ((!autoDetectPublicAddress) && (!persistentSettings.getHttpAddresses().isEmpty())) {
                    int entryIndex = getClusterUpgradeIndex(persistentSettings);

                    HttpURL lastEntry = persistentSettings.getHttpAddresses().get(entryIndex);
                    publicAddress = lastEntry.getAddress();
                    publicHttpPort = lastEntry.getHttpPort();
                    publicHttpsPort = lastEntry.getHttpsPort();
                    publishWebServerChanges = true;
                } else if (!autoDetectPublicAddress) {
                    // Auto-detect off with no stored addresses cannot supply a public address, so
                    // auto-detect is turned back on. That value is published only if the old
                    // auto-detect key was present.
                    log.warnf("Auto-Detect public HTTP address was disabled but no http addresses were provided. " +
                        "reverting to auto-detect enabled.");
                    autoDetectPublicAddress = true;
                }

                // Indexed address keys are removed from 0 upward until the first missing index.
                // Example: keys for 0, 1 and 3 remove 0 and 1, stop at 2, and leave 3.
                String clusterHttpAddr = "cluster.http_addr.";
                for (int i = 0; persistentSettings.getProperty(clusterHttpAddr + i + ".address") != null; i++) {
                    persistentSettings.removeIntermediate(clusterHttpAddr + i + ".address");
                    persistentSettings.removeIntermediate(clusterHttpAddr + i + ".port");
                    persistentSettings.removeIntermediate(clusterHttpAddr + i + ".sslport");
                }

                if (publishWebServerChanges) {
                    webServerManager.setPublicAddressProperties(autoDetectPublicAddress, publicAddress, publicHttpPort, publicHttpsPort);
                }

                // Remove obsolete properties.
                persistentSettings.remove("redundancy.maxdisk_mb");
                persistentSettings.remove("redundancy.systemstaterevision");
                persistentSettings.remove("redundancy.systemstateuid");
            }

        } catch (Exception e) {
            getLogger().error("Error loading redundancy settings.", e);
        }

        return persistentSettings;
    }

    /**
     * Writes by loading a fresh disk-backed object, which also reruns the migration, and copying
     * the in-memory settings into it. If loading returns null nothing is written, and the only
     * trace is the error logged by the loader.
     */
    protected void saveSettings() {
        PersistantRedundancySettings disk = loadPersistentSettings();
        if (disk != null) {
            disk.setMaxStorageFrequencyMS(0);
            disk.copyFrom(settings);
        }
    }

    /**
     * Callers get a BasicRedundancySettings copy, so editing it has no effect until the copy is
     * passed to applySettings.
     */
    @Override
    public RedundancySettings getSettings() {
        // returns a 'copy' of the settings
        BasicRedundancySettings ret = new BasicRedundancySettings();
        ret.copyFrom(settings);
        return ret;
    }

    /**
     * Changes made here alter the same object handed to state managers at creation, without any
     * restart check.
     */
    public RedundancySettings getDirectSettings() {
        // returns the settings object in non-copy form, for internal reconfiguration use
        return settings;
    }

    /**
     * Rejects a non-Independent role on the Maker edition before changing anything. The restart
     * decision is taken before the new values are copied in, because isRestartRequired compares
     * them with the current copy. A major change tears down and rebuilds the state manager while
     * handlers queue; any other change goes to the running manager through updateSettings.
     */
    @Override
    public void applySettings(RedundancySettings newSettings) throws UnsupportedOperationException {
        if (PlatformEdition.isMaker() && NodeRole.Independent != newSettings.getNodeRole()) {
            getLogger().error("Cannot apply a redundancy role, as this platform edition does not support redundancy");
            throw new UnsupportedOperationException("Platform edition does not support redundancy.");
        }

        boolean majorChange = isRestartRequired(newSettings);

        getLogger().info("Applying settings modifications to the redundancy system.");

        audit(newSettings);

        settings.copyFrom(newSettings);
        saveSettings();

        if (majorChange) {
            getLogger().info("Re-initializing redundancy system due to major configuration change.");

            // Handlers queue incoming messages while the old manager is stopped and the new one is
            // built; setQueued(false) at the end releases them.
            setQueued(true);
            // Only a Master warns its peer, and it posts the reset notice before its own manager
            // is stopped.
            if (stateMgr instanceof MasterStateManager) {
                // signal the backup of an impending gan reset
                ServerId backupAddr = stateMgr.getPeerAddress();
                if (backupAddr != null) {
                    ServerInterface backup = getContext().getGatewayNetworkManager().getServer(backupAddr);
                    backup.post("ResetGanConnection", null);
                }
            }

            // Detached before stop so that events raised by the outgoing manager are not relayed
            // to listeners.
            stateMgr.removeRedundancyStateListener(this);
            stateMgr.stop();

            // Synchronizers restart only for redundant roles; a node becoming Independent leaves
            // them stopped.
            syncMgr.stop();
            if (NodeRole.Independent != newSettings.getNodeRole()) {
                syncMgr.start();
            }

            // createStateManager reads the just-updated settings and also updates currentRole.
            stateMgr = createStateManager();
            stateMgr.addRedundancyStateListener(this);
            stateMgr.start();

            setQueued(false);
        } else {
            stateMgr.updateSettings(settings);
        }
    }

    /**
     * Writes the new settings as a gateway-config update to the gateway audit profile if one
     * exists. An absent audit context falls back to AuditContext.unknown(1).
     */
    private void audit(RedundancySettings newSettings) {
        AuditManager auditManager = context.getAuditManager();
        AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        if (gatewayAuditProfile != null) {
            AuditContext auditContext = auditManager.getAuditContext()
                .orElseGet(AuditContext.unknown(1));
            gatewayAuditProfile.audit(auditContext.toRecordBuilder()
                .setAction(AuditAction.GatewayConfigUpdated.toString())
                .setActionTarget("Redundancy Settings")
                .setActionValue(settingsToString(newSettings))
                .build()
            );
        }
    }

    /**
     * Builds the audit value as comma-separated key=value pairs, such as "NodeRole=Master,
     * GanHost=..., GanPort=...". Only these sixteen fields are recorded.
     */
    private static String settingsToString(RedundancySettings settings) {
        StringJoiner joiner = new StringJoiner(", ");
        joiner.add("NodeRole=" + settings.getNodeRole());
        joiner.add("GanHost=" + settings.getGanHost());
        joiner.add("GanPort=" + settings.getGanPort());
        joiner.add("StandbyActivityLevel=" + settings.getStandbyActivityLevel());
        joiner.add("AutoDetectLocalInterface=" + settings.getAutoDetectLocalInterface());
        joiner.add("LocalInterfaceBind=" + settings.getLocalInterfaceBind());
        joiner.add("GanHttpConnectTimeout=" + settings.getGanHttpConnectTimeout());
        joiner.add("GanEnableSsl=" + settings.getGanEnableSsl());
        joiner.add("GanHttpReadTimeout=" + settings.getGanHttpReadTimeout());
        joiner.add("GanPingMaxMissed=" + settings.getGanPingMaxMissed());
        joiner.add("GanPingRate=" + settings.getGanPingRate());
        joiner.add("GanPingTimeout=" + settings.getGanPingTimeout());
        joiner.add("GanWebsocketTimeout=" + settings.getGanWebsocketTimeout());
        joiner.add("BackupHistoryLevel=" + settings.getBackupHistoryLevel());
        joiner.add("StartupJoinWaitTime=" + settings.getStartupJoinWaitTime());
        joiner.add("MasterRecoveryMode=" + settings.getMasterRecoveryMode());
        return joiner.toString();
    }

    /**
     * Changing licenses requires updating the role encoded in node settings, so if the configured node
     * role is in disagreement with the settings, correct the role and re-apply. The license has
     * priority.
     */
    protected void evaluateRole() {
        NodeRole target = getRole(settings);

        // Nothing happens when the running role already matches the target, so repeated license
        // events with the same result are ignored.
        if (currentRole != target) {
            log.info("Updating redundancy role due to application of gateway license.");

            // The stored role is rewritten only when it differs; for example, a license with the
            // backup flag on a node saved as Master stores Backup. applySettings then sees
            // currentRole differ from the target and rebuilds the state manager.
            if (settings.getNodeRole() != target) {
                settings.setNodeRole(target);
                saveSettings();
            }

            applySettings(settings);
        }
    }

    /**
     * The backup flag on the platform license overrides the configured role. Without a license
     * manager, a platform license or that flag, the configured role applies.
     */
    protected NodeRole getRole(RedundancySettings settings) {
        if (context.getLicenseManager() != null && context.getLicenseManager()
                                                          .getPlatformLicense()
                                                          .map(d -> d.checkFlag("backup"))
                                                          .orElse(false)) {
            return NodeRole.Backup;
        } else {
            return settings.getNodeRole();
        }
    }

    /**
     * Worked cases: any role change requires a rebuild. Switching auto-detect from on to off does;
     * switching from off to on does not. With auto-detect off, a bind address that differs other
     * than in letter case does. On a Backup, any changed gateway-network connection setting also
     * counts.
     */
    protected boolean isRestartRequired(RedundancySettings settings) {
        boolean required = (currentRole != getRole(settings));
        required |= ((getSettings().getAutoDetectLocalInterface() != settings.getAutoDetectLocalInterface()) &&
            !settings.getAutoDetectLocalInterface());
        required |= (!settings.getAutoDetectLocalInterface() &&
            !TypeUtilities.equalsIgnoreCase(getSettings().getLocalInterfaceBind(), settings.getLocalInterfaceBind()));

        if (currentRole == NodeRole.Backup) {
            required |= ganSettingChanged(getSettings(), settings);
        }

        return required;
    }

    /**
     * The host is compared ignoring case; the other eight connection and timing fields must match
     * exactly.
     */
    protected boolean ganSettingChanged(RedundancySettings currentSettings, RedundancySettings newSettings) {
        return (!currentSettings.getGanHost().equalsIgnoreCase(newSettings.getGanHost())) ||
            (currentSettings.getGanPort() != newSettings.getGanPort()) ||
            (currentSettings.getGanEnableSsl() != newSettings.getGanEnableSsl()) ||
            (currentSettings.getGanPingRate() != newSettings.getGanPingRate()) ||
            (currentSettings.getGanPingTimeout() != newSettings.getGanPingTimeout()) ||
            (currentSettings.getGanPingMaxMissed() != newSettings.getGanPingMaxMissed()) ||
            (currentSettings.getGanWebsocketTimeout() != newSettings.getGanWebsocketTimeout()) ||
            (currentSettings.getGanHttpConnectTimeout() != newSettings.getGanHttpConnectTimeout()) ||
            (currentSettings.getGanHttpReadTimeout() != newSettings.getGanHttpReadTimeout());
    }

    @Override
    public Long getMasterStartTime() {
        return getStateManager().getMasterStartTime();
    }

    /**
     * Sets currentRole from the settings and license first, then builds the matching manager. Any
     * constructor failure is logged and yields an Independent manager so the gateway keeps
     * running.
     */
    protected AbstractStateManager createStateManager() {
        try {
            currentRole = getRole(settings);
            if (currentRole == NodeRole.Independent) {
                return new IndependentStateManager(context, syncMgr, settings);
            } else if (currentRole == NodeRole.Master) {
                return new MasterStateManager(context, syncMgr, settings);
            } else {
                return new BackupStateManager(context, syncMgr, settings);
            }
        } catch (Exception e) {
            getLogger().error("An error occurred while instantiating the cluster state manager. " +
                "The system will be started as 'Independent' until the error is resolved.", e);
            return new IndependentStateManager(context, syncMgr, settings);
        }
    }

    /**
     * Updates the flag that new wrappers copy and toggles every registered QueueableHandler.
     * Handlers registered with queue=false are left alone.
     */
    protected void setQueued(boolean q) {
        queued = q;
        synchronized (protocols) {
            for (RedundancyMessageHandler handler : protocols.values()) {
                if (handler instanceof QueueableHandler) {
                    ((QueueableHandler) handler).setQueueMessages(q);
                }
            }
        }
    }

    @Override
    public void addMessageHandler(String protocol, RedundancyMessageHandler<?> handler) {
        addMessageHandler(protocol, handler, true);
    }

    /**
     * @param protocol The protocol. Should be namespaced.
     * @param handler  The handler that handles the protocol.
     * @param queue    Should this handler be subject to the queue/flush system?
     */
    public void addMessageHandler(String protocol, RedundancyMessageHandler<?> handler, boolean queue) {
        // A queueable handler is wrapped and starts in the manager's current mode, so one added
        // during startup holds messages until setQueued(false). A second registration under the
        // same protocol replaces the first.
        if (queue) {
            QueueableHandler q = new QueueableHandler(handler);
            q.setQueueMessages(queued);

            handler = q;
        }

        protocols.put(protocol, handler);
    }

    /**
     * Removing an unregistered protocol has no effect.
     */
    @Override
    public void removeMessageHandler(String protocol) {
        protocols.remove(protocol);
    }

    public void executeTask(String protocol, RedundancyMessage<?> message) throws Exception {
        executeTask(protocol, message, true);
    }

    /**
     * Refused on a Backup node. Otherwise the message is handled locally and then posted to the
     * peer, either on the execution manager or on the calling thread. In both cases the caller
     * blocks until the local step is done, and failures from either step are rethrown here; the
     * local result itself is discarded.
     */
    public void executeTask(String protocol, RedundancyMessage<?> message, boolean async) throws Exception {
        if (getCurrentState().getRole() == NodeRole.Backup) {
            throw new Exception("Cannot send messages on backup node.");
        }

        ExecuteTask executeTask = new ExecuteTask(protocol, message, false);
        if (async) {
            context.getExecutionManager().executeOnce(executeTask);
        } else {
            executeTask.run();
        }
        // In the synchronous case run has already finished, so this returns or throws at once.
        executeTask.waitForResult();
    }

    /**
     * Fire-and-forget: the task is never awaited, so a failure stays stored in the task and is not
     * reported to the caller. The debug label names the peer as master when this node is a Backup.
     */
    @Override
    public void dispatchOneShotMsg(String protocol, RedundancyMessage<?> message) {
        if (log.isDebugEnabled()) {
            String peerRole = (getCurrentState().getRole() == NodeRole.Backup) ? "master" : "backup";
            log.debugf("Dispatching message to redundant %s", peerRole);
        }

        // peer-only task: the message is not dispatched locally, only posted to the peer
        ExecuteTask executeTask = new ExecuteTask(protocol, message, true);
        context.getExecutionManager().executeOnce(executeTask);
    }

    /**
     * Chooses which stored HTTP address is migrated: the last one by default, or the index from
     * the cluster upgrade system property when it is set. An unparseable property is logged and
     * the default is kept.
     */
    private int getClusterUpgradeIndex(PersistantRedundancySettings persistentSettings) {
        int entryIndex = persistentSettings.getHttpAddresses().size() - 1;

        try {
            Integer prop = SystemProps.REDUNDANCY_CLUSTER_UPGRADE_INDEX.getValueOrNull();
            if (prop != null) { // null when prop not set
                entryIndex = prop;
            }
        } catch (NumberFormatException e) {
            log.warnf("`redundancy.cluster.upgrade.index` property found, but not parseable to an integer", e);
        }

        return entryIndex;
    }

    /**
     * Restores a backup archive into the gateway directories. The archive is scanned once for an
     * OPC UA folder, existing data is cleared by deleteFiles, and then each file entry is offered
     * to the config, JDBC, pylib, projects and modules handlers and finally a catch-all. The first
     * handler that claims an entry ends the chain. Afterwards the method may flag the restore on a
     * Master, refresh SSL, and schedule delivery of the backup node's local files.
     */
    private void doBasicRestore(ContextStartup startupState) throws IOException {
        File backupFile = startupState.getBackupFile();
        if ((backupFile == null) || !backupFile.exists()) {
            return;
        }

        // Read in a separate pass before extraction because deleteFiles must know whether to clear
        // the OPC UA folder.
        boolean hasOpcUaDir = hasOpcUaDir(backupFile);

        // Evaluated before deletion. It also deletes the restore request file, so a second call
        // within the same restore would return false.
        boolean allowLocalRestore = allowLocalRestore();

        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(backupFile))) {
            // Exact entry names that the config, JDBC and catch-all handlers skip; the config
            // files listed by the backup routes are added so that none of these handlers writes
            // them.
            Set<String> ignoredFiles = new HashSet<>(Arrays.asList("backupinfo.xml", "cluster.xml", "redundancy.xml", "jnlp-exports.conf", "jnlp-opens.conf"));
            var irsFiles = BackupRoutes.getConfigFiles(startupState.getContext());
            ignoredFiles.addAll(irsFiles);

            // A state pulled while joining a cluster keeps this node's own license file.
            if (startupState.isStateFromClusterJoin()) {
                ignoredFiles.add("license.ipl");
            }

            // When no type is given the restore is treated as a full backup.
            BackupRestoreDelegate.BackupType backupType = startupState.getBackupType().orElse(BackupRestoreDelegate.BackupType.ALL);
            deleteFiles(hasOpcUaDir, backupType, allowLocalRestore);

            var absolutePathToDataDir = context.getSystemManager().getDataDir().toPath().toAbsolutePath();
            var absolutePathToUserLibDir = context.getSystemManager().getUserLibDir().toPath().toAbsolutePath();

            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                String name = entry.getName();

                // Directory entries are skipped; the handlers create parent folders as they write
                // files.
                if (!entry.isDirectory()) {
                    try {
                        boolean handled = maybeHandleConfigFile(name, absolutePathToDataDir, zipIn, allowLocalRestore, ignoredFiles);

                        if (!handled) {
                            var jdbcDir = context.getSystemManager().getUserLibDir().toPath().resolve("jdbc");
                            handled = maybeHandleLegacyJdbcJars(entry, jdbcDir, ignoredFiles, zipIn);
                        }

                        if (!handled) {
                            handled = maybeHandlePylibFile(name, absolutePathToUserLibDir, zipIn);
                        }

                        if (!handled) {
                            Path absolutePathToProjectsDir = IgnitionProjectManager.getProjectsDir(context);
                            handled = maybeHandleProjectsFolder(name, absolutePathToProjectsDir, zipIn);
                        }

                        if (!handled) {
                            handled = maybeHandleModulesFolder(name, absolutePathToDataDir.resolve(MODULES_DIR), zipIn);
                        }

                        if (!handled) {
                            maybeHandleOtherFile(name, ignoredFiles, absolutePathToDataDir, zipIn);
                        }

                    } catch (InvalidPathException e) {
                        // A name the file system cannot represent skips only that entry, and the
                        // rest of the archive is still restored.
                        log.warn("Restore file path '" + name + "' contains illegal characters. This file will be " +
                            "skipped and need to be restored manually with a valid path if desired.", e);
                    }
                }
            }
        }

        // flag the restore on the master state manager
        if (isRedundancyEnabled()) {
            // isRedundancyEnabled reads the state manager built in setup, so whether the flag is
            // set depends on the role loaded before the restore.
            if (stateMgr instanceof MasterStateManager msm) {
                msm.setRestoreFlag(true);
            }
        }

        // reload SSL certs from the restored local files
        if (allowLocalRestore) {
            WebResourceManagerImpl webResourceManager = (WebResourceManagerImpl) context.getWebResourceManager();
            webResourceManager.getSslManager().refresh();
            webResourceManager.restartMetroConnector();
        }

        // local files are restored and we've still got a redundant node
        if (allowLocalRestore && context.getRedundancyManager().isRedundancyEnabled()) {
            byte[] packagedFiles = packageRedundantBackupFiles(backupFile);
            if (packagedFiles == null) {
                getLogger().info("Restored backup contained no backup-specific local files to " +
                    "deliver to the redundant backup node; no delivery or re-sync is required.");
            } else {
                // Initial delay in seconds, with the join wait read as milliseconds: a join wait
                // of 30000 ms gives 30 + 30 = 60 seconds.
                int delay = context.getRedundancyManager().getSettings().getStartupJoinWaitTime()/1000 + 30;
                getLogger().infof("Will dispatch backup-specific local files to redundant backup gateway in %d " +
                    "seconds. Sync state will be set to OutOfDate until this operation succeeds.", delay);

                // Stays OutOfDate until RedundantBackupDelivery succeeds and resets it to Unknown.
                stateMgr.setProjectState(ProjectState.OutOfDate);
                backupDeliveryPending = true;

                // Repeats at a fixed rate of 60 seconds after the initial delay until one delivery
                // succeeds and the task unregisters itself.
                context.getExecutionManager().registerAtFixedRateWithInitialDelay("redundancy", REDUNDANT_BACKUP_DELIVERY_TASK,
                    new RedundantBackupDelivery(packagedFiles), 60, TimeUnit.SECONDS, delay);
            }
        }
    }


    /**
     * Copies every entry under the two backup-node local folders into a new in-memory zip, keeping
     * the entry names. Returns null when the archive has no such entries, so the caller can skip
     * delivery altogether.
     */
    static byte @Nullable [] packageRedundantBackupFiles(File backupFile) throws IOException {
        // if nothing in the local dir matches we will not stream anything to the backup node.
        try (var zipFile = new ZipFile(backupFile)) {
            var entries = zipFile.stream().filter(entry ->
                entry.getName().startsWith("config/local-backup/") ||
                    entry.getName().startsWith("config/resources/local-backup/")).toList();

            if (entries.isEmpty()) {
                return null;
            }

            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                try (ZipOutputStream zos = new ZipOutputStream(bos)) {
                    for (var entry : entries) {
                        zos.putNextEntry(new ZipEntry(entry.getName()));
                        zipFile.getInputStream(entry).transferTo(zos);
                    }
                    zos.close();
                    bos.flush();
                    return bos.toByteArray();
                }
            }
        }
    }

    /**
     * Local-only files are restored only when a request file exists whose epoch-millisecond
     * timestamp is no older than the configured number of minutes. Example: with a 10-minute
     * limit, a request written 12 minutes ago is refused. The file is deleted after the check
     * whether it passed or expired; content that Long.parseLong cannot read throws
     * NumberFormatException to the caller.
     */
    private boolean allowLocalRestore() throws IOException {
        boolean allowLocalRestore = false; //local-only files must always be deployed intentionally

        File localDir = context.getSystemManager().getPlatformTransientDir().toFile();
        File localRestoreReqFile = new File(localDir, "will-restore.txt");

        if (localRestoreReqFile.exists()) {
            String timestampStr = FileUtils.readFileToString(localRestoreReqFile, StandardCharsets.UTF_8);
            long timestamp = Long.parseLong(timestampStr);

            Integer maxAllowedMinutes = SystemProps.RESTORE_FILE_EXPIRATION_MINUTES.getValue();
            Instant fileInstant = Instant.ofEpochMilli(timestamp);
            long elapsedMinutes = fileInstant.until(Instant.now(), ChronoUnit.MINUTES);

            if (elapsedMinutes > maxAllowedMinutes) {
                getLogger().error("Local file restore request has expired. Local-only files will not be restored");
            } else {
                allowLocalRestore = true;
            }
            //Checked the file, so no harm in allowing another restore without the time expiration, go ahead and delete it
            Files.delete(localRestoreReqFile.toPath());
        }
        return allowLocalRestore;
    }

    /**
     * Stops at the first entry under opcua/; an archive without one is read to the end.
     */
    private boolean hasOpcUaDir(File backupFile) throws IOException {
        boolean hasOpcUaDir = false;
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(backupFile))) {
            ZipEntry entry;
            String name;
            while ((entry = zipIn.getNextEntry()) != null) {
                name = entry.getName();
                if (name.startsWith(OPCUA_DIR)) {
                    hasOpcUaDir = true;
                    break;
                }
            }
        }
        return hasOpcUaDir;
    }

    /**
     * Clears the data the restore replaces: auth tokens, the module, sfc, gateway-network,
     * email-profile and robots folders, the OPC UA folder only when the archive has one, JDBC
     * jars, and config folders. Config is cleared in three passes, over config/resources,
     * config/ignition and config itself. Each pass deletes the direct children not listed in
     * ignoredFolders, and the list grows between passes.
     */
    private void deleteFiles(boolean hasOpcUaDir, BackupRestoreDelegate.BackupType backupType, boolean allowLocalRestore) {
        // Delete the auth-tokens folder
        Path pathToAuthTokenRecords = context.getSystemManager().getPlatformTransientDir().toAbsolutePath().resolve("auth-tokens");
        FileUtils.deleteQuietly(pathToAuthTokenRecords.toFile());

        File dataDir = context.getSystemManager().getDataDir();

        // Delete the module data directory
        File modulesDir = GatewayUtils.getSubFile(dataDir, MODULES_DIR);
        FileUtils.deleteQuietly(modulesDir);

        String sfcDirName = "sfc/";
        File sfcDir = GatewayUtils.getSubFile(dataDir, sfcDirName);
        FileUtils.deleteQuietly(sfcDir);

        String ganDirName = "gateway-network/";
        File ganDir = GatewayUtils.getSubFile(dataDir, ganDirName);
        FileUtils.deleteQuietly(ganDir);

        String emailProfilesDirName = "email-profiles/";
        File emailProfilesDir = GatewayUtils.getSubFile(dataDir, emailProfilesDirName);
        FileUtils.deleteQuietly(emailProfilesDir);

        // only clear the OPC UA data when the backup provides it
        if (hasOpcUaDir) {
            File opcUaDir = GatewayUtils.getSubFile(dataDir, OPCUA_DIR);
            FileUtils.deleteQuietly(opcUaDir);
        }

        // Delete *.jar JDBC driver files from "user-lib/jdbc/"
        var jdbcDir = GatewayUtils.getSubFile(context.getSystemManager().getUserLibDir(), "jdbc/");
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // deleted.
        var jdbcFiles = jdbcDir.listFiles(JDBC_DIR_FILTER);
        if (jdbcFiles != null) {
            for (var file : jdbcFiles) {
                FileUtils.deleteQuietly(file);
            }
        }

        String robotsDirName = "robots/";
        File robotsDir = GatewayUtils.getSubDir(dataDir, robotsDirName);
        FileUtils.deleteQuietly(robotsDir);

        Path configDir = dataDir.toPath().resolve("config");
        List<Path> ignoredFolders = new ArrayList<>();

        // keep external resources and local files by default
        ignoredFolders.add(configDir.resolve("resources/external"));
        // maintain local files for most restores but always override deprecated restores
        if (BackupRestoreDelegate.BackupType.isDeprecatedBackupType(backupType)) {
            // A deprecated backup clears the local system-properties resource and then, through
            // the flag forced false, keeps the local config folders from deletion.
            var localSysProps = configDir.resolve("resources/local").resolve(LocalSystemPropertiesResource.RESOURCE_TYPE.rootPath().toString());
            FileUtils.deleteQuietly(localSysProps.toFile());
            allowLocalRestore = false; // never restore local files from a deprecated backup
        } if (!allowLocalRestore) {
            ignoredFolders.add(configDir.resolve("local"));
            ignoredFolders.add(configDir.resolve("resources/local"));
        }

        // keep the gan/revocation list
        ignoredFolders.add(configDir.resolve("local/ignition/gateway-network/keystore"));

        // Pass one: children of config/resources, sparing external and, when they are kept, the
        // local folders.
        Path resourcesDir = configDir.resolve("resources");
        if (Files.isDirectory(resourcesDir)) {
            try (Stream<Path> configStream = Files.list(resourcesDir)) {
                List<Path> toDelete = configStream.filter(theFile -> !ignoredFolders.contains(theFile)).toList();

                for (Path path : toDelete) {
                    log.debugf("Deleting config resource file %s", path);
                    FileUtils.deleteQuietly(path.toFile());
                }
            } catch (IOException e) {
                log.error("Could not retrieve 'data/config/resources' folders", e);
            }
        }

        // Keep all GAN keys and everything under resources
        var pathToPlatformConfigDir = configDir.resolve("ignition");
        // Pass two: children of config/ignition, sparing only keys.
        ignoredFolders.add(pathToPlatformConfigDir.resolve("keys"));


        if (Files.isDirectory(pathToPlatformConfigDir)) {
            try (Stream<Path> configStream = Files.list(pathToPlatformConfigDir)) {
                List<Path> toDelete = configStream.filter(theFile -> !ignoredFolders.contains(theFile)).toList();

                for (Path path : toDelete) {
                    log.debugf("Deleting platform config file %s", path);
                    FileUtils.deleteQuietly(path.toFile());
                }
            } catch (IOException e) {
                log.error("Could not retrieve 'data/config/ignition' folders", e);
            }
        }

        // Pass three: the two folders already pruned are added, so listing config itself removes
        // only what is left, such as config/local when local files are being restored. A missing
        // config folder makes Files.list throw an IOException, which is logged.
        ignoredFolders.add(configDir.resolve("resources"));
        ignoredFolders.add(pathToPlatformConfigDir);
        // Delete the remaining config files
        try (Stream<Path> configStream = Files.list(configDir)) {
            List<Path> toDelete = configStream.filter(theFile -> !ignoredFolders.contains(theFile)).toList();

            for (Path path : toDelete) {
                log.debugf("Deleting config file %s", path);
                FileUtils.deleteQuietly(path.toFile());
            }
        } catch (IOException e) {
            log.error("Could not retrieve 'data/config' folders", e);
        }
    }

    /**
     * Claims every config/ entry that is not ignored, but only a Master writes it. On any other
     * node, and for the backup-node local folders and for local folders without a restore request,
     * the entry is claimed and skipped, so later handlers never write it.
     */
    private boolean maybeHandleConfigFile(String name, Path absolutePathToDataDir, ZipInputStream zipIn, boolean allowLocalRestore, Set<String> ignoredFiles) throws IOException {
        boolean handled = false;
        if (name.startsWith("config/") && !ignoredFiles.contains(name)) {
            handled = true;

            // only the master restores config files
            if (!context.getRedundancyManager().isMaster()) {
                return handled;
            }

            if (name.startsWith("config/local-backup/") || name.startsWith("config/resources/local-backup/")) {
                // local files of the backup node are not restored here
                return handled;
            }
            if ((name.startsWith("config/local/") || name.startsWith("config/resources/local/")) && !allowLocalRestore) {
                //don't copy files from the local folder, as this shouldn't be restored
                return handled;
            }

            // A name rejected by resolvePath leaves destination null, and decompressFile then
            // writes nothing.
            File destination = null;
            try {
                 destination = SecurePathUtils.resolvePath(absolutePathToDataDir, name).toFile();
            } catch (IllegalArgumentException e) {
                log.warnf(INVALID_ZIP_ENTRY_MSG, name , e);
            }

            decompressFile(destination, name, zipIn);
        }
        return handled;
    }

    /**
     * Strips the common user-lib/ prefix and writes under the user-lib folder. Example: for
     * "user-lib/pylib/foo.py" indexOfDifference returns 9, which leaves "pylib/foo.py". Entries
     * under user-lib/pylib/collections/ are not claimed here and pass on to the later handlers.
     */
    private boolean maybeHandlePylibFile(String name, Path absolutePathToUserLibDir, ZipInputStream zipIn) throws IOException {
        boolean handled = false;
        if (name.startsWith(PYLIB_DIR) && !pyLibExclusionPattern.matcher(name).matches()) {
            handled = true;
            log.debug(RESTORE_DECOMPRESS_MSG + name);

            int index = StringUtils.indexOfDifference(USER_LIB_DIR, name);
            File destination = null;

            try {
                destination = SecurePathUtils.resolvePath(absolutePathToUserLibDir, name.substring(index)).toFile();
            } catch (IllegalArgumentException e) {
                log.warnf(INVALID_ZIP_ENTRY_MSG, name , e);
            }

            if (destination != null) {
                if (!destination.getParentFile().exists()) {
                    destination.getParentFile().mkdirs();
                }

                FileOutputStream fout = new FileOutputStream(destination);
                try {
                    IOUtils.copy(zipIn, fout);
                } finally {
                    IOUtils.closeQuietly(fout);
                }
            }
        }
        return handled;
    }

    /**
     * Flattens any entry whose name begins with user-lib/jdbc to its last path element inside the
     * user-lib jdbc folder; for example "user-lib/jdbc/drivers/x.jar" becomes "x.jar". The folder
     * is created first if it is missing.
     */
    private boolean maybeHandleLegacyJdbcJars(ZipEntry entry, Path jdbcDir, Set<String> ignoredFiles, ZipInputStream zipIn) throws IOException {
        boolean handled = false;

        final String invalidMsg = "Invalid entry with name '%s'";
        String name = entry.getName();
        if (name.startsWith(JDBC_DIR) && !ignoredFiles.contains(name)) {
            handled = true;
            log.debug(RESTORE_DECOMPRESS_MSG + name);

            // Extract the filename portion
            String[] nameElements = name.split("/");
            name = nameElements[nameElements.length - 1];

            // restore to jdbc directory in user-lib, not data dir
            if (!Files.exists(jdbcDir)) {
                Files.createDirectory(jdbcDir);
            }

            File destination = null;

            try {
                Path absolutePathToJdbcDir = jdbcDir.toAbsolutePath();
                destination = SecurePathUtils.resolvePath(absolutePathToJdbcDir, name).toFile();
            } catch (IllegalArgumentException e) {
                log.warnf(invalidMsg, name , e);
            }

            if (destination != null) {
                try (FileOutputStream fout = new FileOutputStream(destination)) {
                    IOUtils.copy(zipIn, fout);
                }
            }
        }
        return handled;
    }
    /**
     * Re-bases projects/ entries onto the gateway's projects folder by dropping the leading
     * projects segment, so "projects/a/b.json" lands at "a/b.json" under that folder.
     */
    private boolean maybeHandleProjectsFolder(String name, Path absolutePathToProjectsDir, ZipInputStream zipIn) throws IOException {
        boolean handled = false;
        if (name.startsWith(PROJECTS_DIR)) {
            handled = true;
            File destination = SecurePathUtils.resolvePath(absolutePathToProjectsDir, Path.of(PROJECTS_DIR).relativize(Path.of(name))).toFile();

            decompressFile(destination, name, zipIn);
        }
        return handled;
    }

    /**
     * Uses the same re-basing for modules/ entries, writing into the data directory's modules
     * folder that deleteFiles emptied beforehand.
     */
    private boolean maybeHandleModulesFolder(String name, Path absolutePathToModulesDir, ZipInputStream zipIn) throws IOException {
        boolean handled = false;
        if (name.startsWith(MODULES_DIR)) {
            handled = true;
            File destination = SecurePathUtils.resolvePath(absolutePathToModulesDir, Path.of(MODULES_DIR).relativize(Path.of(name))).toFile();

            decompressFile(destination, name, zipIn);
        }
        return handled;
    }

    /**
     * Catch-all: writes any remaining entry under the data directory, except db/ entries and
     * ignored names, which are dropped.
     */
    private boolean maybeHandleOtherFile(String name, Set<String> ignoredFiles, Path absolutePathToDataDir, ZipInputStream zipIn) throws IOException {
        boolean handled = false;
        if (!name.startsWith("db/") && !ignoredFiles.contains(name)) {
            handled = true;
            File destination = null;
            try {
                destination = SecurePathUtils.resolvePath(absolutePathToDataDir, name).toFile();
            } catch (IllegalArgumentException e) {
                log.warnf(INVALID_ZIP_ENTRY_MSG, name , e);
            }

            decompressFile(destination, name, zipIn);
        }
        return handled;
    }

    /**
     * Does nothing for a null destination. Otherwise it creates missing parent folders and copies
     * the bytes of the current zip entry, leaving the zip stream open for the next entry.
     */
    private void decompressFile(File destination, String name, ZipInputStream zipIn) throws IOException {
        if (destination != null) {
            if (!destination.getParentFile().exists()) {
                destination.getParentFile().mkdirs();
            }

            log.debug(RESTORE_DECOMPRESS_MSG + name);

            FileOutputStream fout = new FileOutputStream(destination);
            try {
                IOUtils.copy(zipIn, fout);
            } finally {
                IOUtils.closeQuietly(fout);
            }
        }
    }

    @Override
    public void addRedundancyStateListener(RedundancyStateListener l) {
        listenerList.add(RedundancyStateListener.class, l);
    }

    @Override
    public void removeRedundancyStateListener(RedundancyStateListener l) {
        listenerList.remove(RedundancyStateListener.class, l);
    }

    @Override
    public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
        notifyConnectionStateChanged(status);
    }

    @Override
    public void redundancyStateChanged(RedundancyState newState) {
        notifyCurrentStateChanged(newState);
    }

    /**
     * EventListenerList keeps class and listener in alternating slots. Stepping back by two from
     * length - 2 therefore visits listeners newest first; for example, two listeners give indices
     * 2 then 0. A failing listener is logged and does not stop the others.
     */
    protected void notifyCurrentStateChanged(RedundancyState currentState) {
        Object[] listeners = listenerList.getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == RedundancyStateListener.class) {
                try {
                    ((RedundancyStateListener) listeners[i + 1]).redundancyStateChanged(currentState);
                } catch (Exception ex) {
                    getLogger().error("Error notifying cluster state listener.", ex);
                }
            }
        }
    }

    /**
     * Client sessions are sent the current addresses before the listeners hear of the connection
     * change.
     */
    protected void notifyConnectionStateChanged(ClusterPeerConnectionStatus status) {
        updateAddressesInClients();

        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == RedundancyStateListener.class) {
                try {
                    ((RedundancyStateListener) listeners[i + 1]).redundancyConnStatusChanged(status);
                } catch (Exception ex) {
                    getLogger().error("Error notifying cluster connection state listener.", ex);
                }
            }
        }
    }

    /**
     * Dispatches a message to the appropriate handler, returning a response.
     *
     * @param protocol The message protocol. Should be namespaced.
     * @param message  The message.
     * @return The response (if applicable). Null otherwise.
     * @throws Exception If some error occurred handling the message.
     */
    public Serializable dispatchMessage(String protocol, RedundancyMessage message) throws Exception {
        // The exception names the context state, or null when setup never ran.
        if (!isContextReady()) {
            throw new Exception("Received message while context is not ready. (context="
                + (context == null ? "null" : context.getState()) + ")");
        }

        Serializable ret = null;
        RedundancyMessageHandler handler = protocols.get(protocol);
        // An unknown protocol is only logged and yields a null result.
        if (handler != null) {
            if (log.isDebugEnabled()) {
                log.debug("<- Async message received on protocol '%s'".formatted(protocol));
            }

            ret = handler.handle(message);
        } else {
            log.warn("Received message for unknown protocol '%s'".formatted(protocol));
        }

        return ret;
    }

    /**
     * An Independent node sends only its master address list on the independent update topic. A
     * redundant node sends the whole address group, which includes backup addresses when they are
     * known. Failures are logged and never thrown.
     */
    public void updateAddressesInClients() {
        if (currentRole == NodeRole.Independent) {
            try {
                GatewayAddressGroup addresses = context.getRedundancyManager().getAllHttpAddresses();
                List<HttpURL> independentList = addresses.getMasterAddresses();

                log.debugf(String.format("Updating clients with independent addresses [%s]", independentList));
                context.getGatewaySessionManager().sendNotification(
                    7,
                    "ignition",
                    "independent-address-update",
                    independentList,
                    ProtoRpcSerializer.DEFAULT_INSTANCE.asPushNotificationSerializer());
            } catch (Exception e) {
                log.error("Error sending client independent address node change message.", e);
            }
        } else {
            try {
                GatewayAddressGroup addresses = context.getRedundancyManager().getAllHttpAddresses();

                log.debugf(String.format("Updating clients with cluster addresses [%s]", addresses));
                context.getGatewaySessionManager().sendNotification(
                    7,
                    "ignition",
                    "redundant-address-update",
                    addresses,
                    ProtoRpcSerializer.DEFAULT_INSTANCE.asPushNotificationSerializer());
            } catch (Exception e) {
                log.error("Error sending client redundant address node change message.", e);
            }
        }
    }

    /**
     * Null for an Independent node, whose manager has no session.
     */
    public UUID getSessionId() {
        return stateMgr.getSessionId();
    }

    /**
     * One-shot runnable that optionally handles a message locally through dispatchMessage, then
     * posts it to the peer through the state manager, and records the result or the error. run and
     * waitForResult synchronize on the task, so a waiter is woken by notify when run finishes.
     */
    protected class ExecuteTask implements Runnable {
        private final String protocol;
        private final RedundancyMessage<?> msg;
        private final boolean forPeerOnly;
        private @Nullable Serializable result;
        private Exception execError = null;
        private boolean finished = false;

        public ExecuteTask(String protocol, RedundancyMessage<?> msg, boolean forPeerOnly) {
            this.protocol = protocol;
            this.msg = msg;
            this.forPeerOnly = forPeerOnly;
        }

        @Override
        public synchronized void run() {
            try {
                if (!forPeerOnly) {
                    result = dispatchMessage(protocol, msg);
                }

                // The post happens even after a local handler has run, so the peer receives the
                // same message. Without a state manager only a warning is logged, and the local
                // result still stands.
                if (getStateManager() != null) {
                    getStateManager().postOneShotMessage(protocol, msg);
                } else {
                    getLogger().warn("Task was executed against redundancy system before the system " +
                        "was ready.");
                }
            } catch (Exception e) {
                execError = e;
            } finally {
                finished = true;
                notify();
            }
        }

        /**
         * Waits once for up to TASK_EXECUTE_TIMEOUT. If run has not finished by then, a timeout
         * exception is stored and thrown; otherwise the stored error is rethrown or the result
         * returned.
         */
        public synchronized Serializable waitForResult() throws Exception {
            while (!finished) {
                wait(TASK_EXECUTE_TIMEOUT);
                if (!finished && execError == null) {
                    execError = new Exception("The operation exceeded the allowed amount of time to finish.");
                    break;
                }
            }

            if (execError != null) {
                throw execError;
            } else {
                return result;
            }
        }
    }

    @Override
    public Object getConfigLock() {
        return configObject;
    }

    /**
     * Reads the public-address auto-detect flag from the web server config, which is where
     * loadPersistentSettings migrates the old redundancy key.
     */
    public boolean isAutoDetectHttp() {
        return ((WebResourceManagerImpl) context.getWebResourceManager()).getWebServerManager().getConfig().isAutoDetectPublicAddress();
    }

    /**
     * Returns the master node's addresses in the "master addresses" field and, when known,
     * the backup node's addresses in the "backup addresses" field.
     */
    @Override
    public GatewayAddressGroup getAllHttpAddresses() {
        // The master list comes from the state manager in every role. For an Independent node only
        // that list is filled; a Backup adds its own addresses, and a Master adds the peer's when
        // they are known.
        GatewayAddressGroup addresses = new GatewayAddressGroup(getStateManager().getMasterHttpAddress());
        if (getCurrentState().getRole() == NodeRole.Backup) {
            addresses.setBackupAddresses(getStateManager().getNodeInfo().getHttpAddresses());
        } else if (getCurrentState().getRole() == NodeRole.Master) {
            NodeInfo backup = getStateManager().getPeerInfo();
            if (backup != null) {
                addresses.setBackupAddresses(backup.getHttpAddresses());
            }
        }
        return addresses;
    }

    /**
     * Builds a fresh map on each call; an Independent manager adds nothing, so the map stays
     * empty.
     */
    @Override
    public Map<String, List<MetricValue>> getMetrics() {
        Map<String, List<MetricValue>> map = new HashMap<>();
        stateMgr.appendMetrics(map);
        return map;
    }

    @Override
    public String getLocalAddress() {
        RedundancySettings rSettings = getSettings();
        String localAddress;
        if (rSettings.getAutoDetectLocalInterface() || StringUtils.isBlank(rSettings.getLocalInterfaceBind())) {
            try {
                localAddress = NetworkInterface.networkInterfaces()
                    .flatMap(NetworkInterface::inetAddresses)
                    .filter(add -> {
                        return !add.isAnyLocalAddress() &&
                            !add.isLoopbackAddress() &&
                            !add.isMulticastAddress() &&
                            (add instanceof Inet4Address); // IPv4 addresses only
                    })
                    .reduce((first, second) -> second)
                    .map(InetAddress::getHostAddress)
                    .orElseGet(() -> {
                        try {
                            return InetAddress.getLocalHost().getHostAddress();
                        } catch (UnknownHostException ignored) {
                            return "localhost";
                        }
                    });

            } catch (Exception e) {
                localAddress = "localhost";
            }
        } else {
            localAddress = rSettings.getLocalInterfaceBind();
        }
        return localAddress;
    }


    /**
     * Matches names ending in .jar in any letter case, such as Driver.JAR; deleteFiles uses it
     * when clearing the JDBC folder.
     */
    private static final FilenameFilter JDBC_DIR_FILTER = (dir, name) -> {
        String nameLc = name.toLowerCase();
        return nameLc.endsWith(".jar");
    };


    /**
     * Fetches the peer's local files through the gateway redundancy service. With no known peer it
     * throws a ServiceUnavailableException that wraps an IOException.
     */
    public byte[] getPeerLocalFiles() throws ServiceUnavailableException, IOException {
        ServerId peerId = getPeerAddress();
        if (peerId == null) {
            throw new ServiceUnavailableException("GatewayRedundancyService", new IOException("Peer gateway is not available"));
        }
        GatewayRedundancyService service = context.getGatewayNetworkManager().getServiceManager()
                .getService(getPeerAddress(), GatewayRedundancyService.class).getChecked();
        return service.getLocalFiles();
    }



    // throws IOException if the peer is not available
    public void deliverPeerLocalFiles(byte[] bytes) throws ServiceUnavailableException, IOException {
        // A missing peer is reported here as a plain IOException, which RedundantBackupDelivery
        // catches before trying again on its next run.
        if (getPeerAddress() == null) {
            throw new IOException("Redundancy Service is not available");
        }
        getLogger().info("Dispatching local configuration files to redundant peer.");
        GatewayRedundancyService service = context.getGatewayNetworkManager().getServiceManager().
                getService(getPeerAddress(), GatewayRedundancyService.class).getChecked();
        service.deliverLocalFiles(bytes);
    }

    @Override
    public ServerId getPeerAddress() {
        return stateMgr.getPeerAddress();
    }

    /**
     * Example: 30000 ms logs 30 seconds and sets the deadline to now plus 30000. The method is
     * synchronized with the getter so that setting and resetting the deadline do not interleave.
     */
    public synchronized void setNetworkTemporarilyDown(long expirationMillis) {
        getLogger().infof("Channel connection or local gateway network is temporarily going down. After %d seconds, " +
                "the connection will be re-established. If the connection fails, this node will become active.",
                (expirationMillis/1000));
        networkTemporarilyDownUntil = System.currentTimeMillis() + expirationMillis;
    }

    /**
     * Returns -1 once the deadline has passed, and resets the field so later calls agree.
     */
    public synchronized long getNetworkTemporarilyDownUntil() {
        if (System.currentTimeMillis() > networkTemporarilyDownUntil) {
            networkTemporarilyDownUntil = -1;
        }
        return networkTemporarilyDownUntil;
    }

    /**
     * State manager for the Independent role, also used as the fallback when another manager fails
     * to build. It has no peer: peer queries return empty or null values, peer requests throw
     * UnsupportedOperationException or report Bad_Unsupported, and each computed state is Active
     * with full history.
     */
    protected static class IndependentStateManager extends AbstractStateManager {
        /**
         * Creation time of this manager, reported as the master start time; it resets whenever
         * applySettings builds a new Independent manager.
         */
        Long startDate = System.currentTimeMillis();

        public IndependentStateManager(GatewayContext context, SynchronizationManager syncMgr, RedundancySettings settings) {
            super(context, syncMgr, settings);
        }

        @Override
        protected NodeRole getRole() {
            return NodeRole.Independent;
        }

        @Override
        public void start() {
            // we need to do one refresh to make sure the default state is built correctly
            refreshState(true);
        }

        @Override
        public void stop() {
            // no-op
        }

        @Override
        public PeerStatus getPeerConnectionStatus() {
            return new PeerStatus();
        }

        @Override
        public void updateSettings(RedundancySettings settings) {
            // no-op
        }

        @Override
        public void requestPeerActivityLevel(ActivityLevel level) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void forceFullPulls() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Long getMasterStartTime() {
            return startDate;
        }

        /**
         * An Independent node is its own master, so it returns its own HTTP addresses.
         */
        @Override
        public List<HttpURL> getMasterHttpAddress() {
            return getThisNodeInfo().getHttpAddresses();
        }

        @Override
        public NodeInfo getPeerInfo() {
            return null;
        }

        @Override
        protected void calculateNewState(RedundancyState state) {
            state.setActivityLevel(ActivityLevel.Active);
            state.setHistoryLevel(HistoryLevel.Full);
        }

        @Override
        public void appendMetrics(Map<String, List<MetricValue>> metrics) {
        }

        @Override
        public UUID getSessionId() {
            return null;
        }

        @Override
        public void updatePeerInfo(NodeInfo nodeInfo) {
        }

        @Override
        public QualityCode requestActivityLevel(UUID session, ActivityLevel level) {
            return QualityCode.Bad_Unsupported;
        }

        @Override
        public void handleOneShotMessage(String protocol, RedundancyMessage message) throws Exception {
            // no-op
        }

        @Override
        public byte[] getLocalFiles() {
            throw new UnsupportedOperationException("This function is not implemented for independent gateways");
        }
    }

    /**
     * Publishes six system tags under Redundancy/ that mirror role, activity and peer connection.
     * refresh pulls the current values, and the listener callbacks update the tags on each change.
     */
    protected class RedundancyStateTagDriver extends AbstractGWSubStatusTagManager implements RedundancyStateListener {
        private static final String ACT_LEVEL = "Redundancy/ActivityLevel";
        private static final String ROLE = "Redundancy/Role";
        private static final String IS_ACTIVE = "Redundancy/IsActive";
        private static final String IS_MASTER = "Redundancy/IsMaster";
        private static final String PEER_CONNECTED = "Redundancy/Connection/IsConnected";
        private static final String PEER_ID = "Redundancy/Connection/PeerId";

        public RedundancyStateTagDriver() {
        }

        @Override
        protected void setupTags() {
            cfg(ACT_LEVEL, DataType.String);
            cfg(ROLE, DataType.String);
            cfg(IS_ACTIVE, DataType.Boolean);
            cfg(IS_MASTER, DataType.Boolean);
            cfg(PEER_CONNECTED, DataType.Boolean);
            cfg(PEER_ID, DataType.String);
        }

        @Override
        public void refresh() {
            redundancyStateChanged(getCurrentState());
            redundancyConnStatusChanged(getPeerConnectionStatus());
        }

        @Override
        public void redundancyStateChanged(RedundancyState state) {
            // IsActive is true only at the Active level; IsMaster follows the role's actsAsMaster,
            // not a plain comparison with Master.
            val(ACT_LEVEL, state.getActivityLevel().name());
            val(ROLE, state.getRole().name());
            val(IS_ACTIVE, state.getActivityLevel() == ActivityLevel.Active);
            val(IS_MASTER, state.getRole().actsAsMaster());
        }

        @Override
        public void redundancyConnStatusChanged(ClusterPeerConnectionStatus connStat) {
            val(PEER_CONNECTED, connStat.isConnected());
            val(PEER_ID, connStat.getPeerId());
        }
    }

    /**
     * Periodic task scheduled by doBasicRestore that pushes the packaged backup-node files to the
     * peer. It tries only while the peer is connected. On success it unregisters itself, clears
     * the pending flag and resets the project state to Unknown; on an IOException it logs and
     * waits for its next run.
     */
    private class RedundantBackupDelivery implements Runnable {
        public final byte[] bytes;
        public RedundantBackupDelivery(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public void run() {
            if (context.getRedundancyManager().getPeerConnectionStatus().isConnected()) {
                try {
                    deliverPeerLocalFiles(bytes);
                    // Unregistered only after the delivery returns normally, so a failed delivery
                    // leaves the task scheduled for another attempt.
                    context.getExecutionManager().unRegister("redundancy", REDUNDANT_BACKUP_DELIVERY_TASK);
                    backupDeliveryPending = false;
                    stateMgr.setProjectState(ProjectState.Unknown);
                }
                catch (IOException e) {
                    getLogger().error("Could not dispatch local files to the redundant backup.", e);
                }
            }
            else {
                getLogger().warn("Redundant backup is currently not connected, local files cannot be dispatched to the backup node");
            }
        }
    }

}
