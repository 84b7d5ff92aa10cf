/*
 * Runs a gateway's redundancy subsystem: it loads and saves redundancy settings, picks a node role
 * and builds the matching state manager, and routes channel messages to protocol receivers. The
 * gateway must call setup first. It builds the synchronization manager and the state manager and
 * registers the task protocol. startup(ContextStartup) then restores any pending backup, starts
 * both managers and releases queued messages, and startup() adds the status tags. applySettings
 * and evaluateRole can replace the state manager at run time. Every role query, address lookup and
 * metric is passed on to whichever state manager is current, and its state events are forwarded to
 * listeners registered here.
 */
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gateway.GatewayAddressGroup;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.messages.MessageReceiver;
import com.garvozo.ignition.common.messages.SRMessage;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextStartup;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.channels.ChannelMessageDispatcher;
import com.garvozo.ignition.gateway.redundancy.settings.BasicRedundancySettings;
import com.garvozo.ignition.gateway.redundancy.settings.OldClusterSettings;
import com.garvozo.ignition.gateway.redundancy.settings.PersistantRedundancySettings;
import com.garvozo.ignition.gateway.redundancy.state.AbstractStateManager;
import com.garvozo.ignition.gateway.redundancy.state.BackupStateManager;
import com.garvozo.ignition.gateway.redundancy.state.FakeBackupTestManager;
import com.garvozo.ignition.gateway.redundancy.state.MasterStateManager;
import com.garvozo.ignition.gateway.redundancy.state.StateManager;
import com.garvozo.ignition.gateway.redundancy.state.SynchronizationManager;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.InternalDbSynchronizer;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.ProjectSyncManager;
import com.garvozo.ignition.gateway.redundancy.state.sync.providers.RuntimeStateAdapterProvider;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.HistoryLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.ignition.gateway.redundancy.types.RedundantTask;
import com.garvozo.ignition.gateway.redundancy.types.RuntimeStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.SynchronizedStateProvider;
import com.garvozo.ignition.gateway.server.WebServerConfig;
import com.garvozo.ignition.gateway.server.WebServerManager;
import com.garvozo.ignition.gateway.servlets.BackupServlet;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.event.EventListenerList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Acts as the gateway's redundancy manager, the dispatcher for incoming channel messages, the
 * listener on its own state manager, and the runtime state manager handed out by
 * getRuntimeStateManager.
 */
public class RedundancyManagerImpl
    implements RedundancyManager, ChannelMessageDispatcher, RedundancyStateListener, RuntimeStateManager {
    /**
     * Protocol name under which RedundantTask payloads are dispatched; setup registers its
     * receiver and executeTask(RedundantTask) sends on it.
     */
    private static final String RUN_TASK_PROTOCOL = "REDUNDANCY_RUN_TASK";
    /**
     * Milliseconds that ExecuteTask.waitForResult waits for a task to finish, passed to
     * Object.wait, so 120000 is two minutes.
     */
    private static final int TASK_EXECUTE_TIMEOUT = 120000;
    private final LoggerEx log;
    // The registered/queued message protocols.
    private final Map<String, MessageReceiver> protocols = Collections.synchronizedMap(new HashMap<>());
    /**
     * Starts true so that receivers added before startup finishes are created with queueing on;
     * setQueued keeps it in step with the existing receivers.
     */
    private boolean queued = true;
    private GatewayContext context;
    // A lock object for synchronizing on configuration state.
    private final Object configObject = new Object();
    /**
     * The live settings object that all role and restart decisions read; getSettings hands out
     * copies, while getDirectSettings exposes this instance itself.
     */
    RedundancySettings settings;
    /**
     * Created once in setup and kept across reconfiguration; applySettings stops and restarts it
     * rather than replacing it.
     */
    private SynchronizationManager syncMgr;
    /**
     * Replaced by createStateManager on every role change, so callers must read it through
     * getStateManager or this field each time rather than caching it.
     */
    private StateManager stateMgr;
    private final EventListenerList listenerList = new EventListenerList();
    private RedundancyStateTagDriver statusTags;
    /**
     * The role of the state manager currently built; only createStateManager assigns it, and
     * isRestartRequired and evaluateRole compare against it.
     */
    private NodeRole currentRole = NodeRole.Independent;

    public RedundancyManagerImpl() {
        log = LoggerEx.newBuilder().eventSystem("redundancy").build("Redundancy.Manager");
    }

    protected LoggerEx getLogger() {
        return log;
    }

    protected GatewayContext getContext() {
        return context;
    }

    /**
     * Messages are accepted only while the gateway context exists and is starting or running;
     * dispatchMessage rejects anything else.
     */
    private boolean isContextReady() {
        return context != null &&
            (context.getState() == ContextState.RUNNING || context.getState() == ContextState.STARTING);
    }

    @Override
    public PeerStatus getPeerConnectionStatus() {
        return getStateManager().getPeerConnectionStatus();
    }

    @Override
    public RuntimeStateManager getRuntimeStateManager() {
        return this;
    }

    /**
     * Requires setup to have run, because syncMgr is null until then.
     */
    @Override
    public void registerSynchronizedStateProvider(SynchronizedStateProvider<?, ?> provider) {
        syncMgr.registerProvider(provider);
        getLogger().debugf("Registered synchronized state provider '%s'", provider.getId());
    }

    @Override
    public void unregisterSynchronizedStateProvider(String id) {
        syncMgr.unregisterProvider(id);
        getLogger().debugf("Unregistered runtime state provider '%s'", id);
    }

    /**
     * Wraps the plain provider in an adapter so the synchronization manager can handle it, and
     * postRuntimeUpdate later accepts updates only for providers that were registered through this
     * adapter path.
     */
    @Override
    public void registerRuntimeProvider(RuntimeStateProvider provider) {
        registerSynchronizedStateProvider(new RuntimeStateAdapterProvider(context, provider));
    }

    @Override
    public void unregisterRuntimeProvider(RuntimeStateProvider provider) {
        unregisterSynchronizedStateProvider(provider.getId());
    }

    /**
     * Updates posted before the synchronization manager starts are dropped with only a debug
     * message. After that, the id must name a provider registered through registerRuntimeProvider.
     * A provider registered directly with registerSynchronizedStateProvider, or an unknown id,
     * makes getProvider return something that is not a RuntimeStateAdapterProvider, and an
     * IllegalArgumentException is thrown.
     */
    @Override
    public void postRuntimeUpdate(String runtimeProviderId, Serializable update) {
        if (!getStateManager().getSynchronizationManager().isManagerStarted()) {
            // don't bother trying to post updates if the manager isn't even ready yet...
            getLogger().debug("Synchronization manager is not running, update cannot be posted at this time");
        } else {
            SynchronizedStateProvider<?, ?> p =
                getStateManager().getSynchronizationManager().getProvider(runtimeProviderId);
            if (!(p instanceof RuntimeStateAdapterProvider)) {
                throw new IllegalArgumentException(
                    String.format("Unknown runtime state provider '%s', " + "or unexpected type registered.",
                        runtimeProviderId
                    )
                );
            }
            ((RuntimeStateAdapterProvider) p).addTask(update);
        }
    }

    @Override
    public RedundancyState getCurrentState() {
        return getStateManager().getCurrentState();
    }

    protected StateManager getStateManager() {
        return stateMgr;
    }

    /**
     * Any role other than Independent, whether Master or Backup, counts as enabled.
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
     * For an Independent node the state manager throws UnsupportedOperationException, and that
     * exception reaches the caller.
     */
    @Override
    public void requestPeerActivityLevel(ActivityLevel level) {
        log.infoEvent(String.format("Peer activity level request initiated (force-failover). Requested peer level: %s",
            level
        ));
        getStateManager().requestPeerActivityLevel(level);
    }

    @Override
    public void forceConfigurationSync() {
        log.infoEvent("Forced configuration sync initiated.");
        getStateManager().forceConfigurationSync();
    }

    /**
     * Loads settings, applies init-file and edition overrides, and builds the managers in
     * dependency order. The synchronization manager and its two built-in providers must exist
     * before createStateManager, because each state manager is constructed with syncMgr.
     */
    public void setup(GatewayContext context) {
        this.context = context;

        // Delay pulling redundancy settings from the context until here.
        PersistantRedundancySettings diskSettings = loadPersistentSettings();
        // loadPersistentSettings returns null only when the disk settings object itself cannot be
        // built; in that case defaults are kept in memory.
        if (diskSettings == null) {
            log.warn("Unable to load redundancy settings from disk, will use default settings");
            settings = new BasicRedundancySettings();
        } else {
            settings = diskSettings;
        }

        Properties initProperties = ((IgnitionGateway) context).getInitFileProperties();
        // A LocalInterface entry in the gateway init file overrides the stored bind address and is
        // written back to disk straight away.
        if (initProperties.size() > 0) {
            boolean dirty = false;
            if (initProperties.containsKey("LocalInterface")) {
                settings.setLocalInterfaceBind(initProperties.getProperty("LocalInterface"));
                dirty = true;
            }
            if (dirty) {
                saveSettings();
            }
        }

        // The Maker edition cannot run redundancy, so any stored Master or Backup role is forced
        // to Independent and saved before a state manager is built from it.
        if (PlatformEdition.isMaker() && NodeRole.Independent != settings.getNodeRole()) {
            getLogger().error(
                "This platform edition does not support redundancy. This gateway's redundancy node role has been set to Independent.");
            settings.setNodeRole(NodeRole.Independent);
            saveSettings();
        }

        syncMgr = new SynchronizationManager(context);

        syncMgr.registerProvider(new InternalDbSynchronizer(getContext(), this));
        syncMgr.registerProvider(new ProjectSyncManager(getContext()));

        // Also sets currentRole from settings and license.
        stateMgr = createStateManager();

        stateMgr.addRedundancyStateListener(this);

        // Registered with queue set to false, so RedundantTask messages skip the
        // QueueableMessageReceiver wrapper and run even while other protocols are held back; the
        // payload is cast to RedundantTask and executed against the gateway context.
        addMessageReceiver(RUN_TASK_PROTOCOL, msg -> {
            RedundantTask task = (RedundantTask) msg;
            return task.execute(getContext());
        }, false);
    }

    /**
     * Order matters here. Messages stay queued while the backup file is restored and the gateway's
     * internal startup runs, so that nothing is processed against half-restored configuration. The
     * sync manager starts before the state manager that uses it, and only then are queued messages
     * released. The license listener and the final evaluateRole call let a license with the backup
     * flag switch the role after startup.
     */
    public void startup(ContextStartup startupState) throws Exception {
        setQueued(true);

        doBasicRestore(startupState);

        // bit of a hack here to allow for deferred configuration after
        // backup restore.
        ((IgnitionGateway) context).startupInternal(startupState);

        syncMgr.start();

        stateMgr.start();

        setQueued(false);

        context.getLicenseManager().addPlatformLicenseStateUpdateListener(e -> evaluateRole());

        evaluateRole();
    }

    /**
     * Separate from the main startup because the status tags need the gateway's tag manager and
     * system tag provider to be available.
     */
    public void startup() throws Exception {
        statusTags = new RedundancyStateTagDriver();
        statusTags.start(getContext().getTagManager().getSystemTags());
        addRedundancyStateListener(statusTags);
    }

    /**
     * Skips backup restore and the synchronization manager start; only the state manager is
     * started.
     */
    protected void testStartup(GatewayContext context) {
        setup(context);
        stateMgr.start();
    }

    /**
     * The tag listener is removed before the driver shuts down, so no state event is written to a
     * stopped driver. The settings are saved last, after the state manager has stopped.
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
    }

    protected RedundancySettings loadSettings() {
        return loadPersistentSettings();
    }

    /**
     * Builds the disk-backed settings and migrates older formats into them. If no new settings
     * file exists yet and an old cluster file does, the old values are copied in. If a settings
     * file already exists, the legacy HTTP address properties are moved out into the web server
     * configuration. Any exception is logged, and the object is returned if it was constructed, so
     * null means only that the constructor failed.
     */
    private PersistantRedundancySettings loadPersistentSettings() {
        File home = context.getSystemManager().getDataDir();
        PersistantRedundancySettings persistentSettings = null;
        OldClusterSettings oldSettings = new OldClusterSettings(home);
        try {

            persistentSettings = new PersistantRedundancySettings(home);

            if (persistentSettings.isNew() && oldSettings.exists()) {
                // If isNew returns false, there is a new settings file on disk, so we don't need to copy
                // anything from the old settings objects.
                oldSettings.applyTo(persistentSettings);
            } else if (!persistentSettings.isNew()) {
                // Web server changes aren't persistent settings, they are web server config.
                // This code transitions these properties out of the Cluster config file.

                WebServerManager webServerManager =
                        ((WebResourceManagerImpl) context.getWebResourceManager()).getWebServerManager();
                WebServerConfig webServerConfig = webServerManager.getConfig();

                assert webServerConfig != null;

                // Starts from the current web server values so that, if no legacy property is
                // found, nothing is published and the web server config is left unchanged.
                boolean publishWebServerChanges = false;

                boolean autoDetectPublicAddress = webServerConfig.isAutoDetectPublicAddress();
                String publicAddress = webServerConfig.getPublicAddress();
                Integer publicHttpPort = webServerConfig.getPublicHttpPort();
                Integer publicHttpsPort = webServerConfig.getPublicHttpsPort();

                // First lets get AutoDetectHttp if found
                if (persistentSettings.getProperty("redundancy.autodetecthttp") != null) {
                    // Each legacy key is removed with removeIntermediate once it has been read, so
                    // it is treated as processed on the next load.
                    autoDetectPublicAddress = Boolean.parseBoolean(persistentSettings.getProperty("redundancy" +
                            ".autodetecthttp"));
                    publishWebServerChanges = true;
                    // force actions to be considered processed
                    persistentSettings.removeIntermediate("redundancy.autodetecthttp");
                }

                // autoDetect web server is now false, lets set some new parameters
                if (!autoDetectPublicAddress && !persistentSettings.getHttpAddresses().isEmpty()) {
                    // With auto-detect off, one stored address becomes the public address. For
                    // three stored addresses the default index is 2, the last one, unless the
                    // system property overrides it.
                    int entryIndex = getClusterUpgradeIndex(persistentSettings);

                    HttpURL lastEntry = persistentSettings.getHttpAddresses().get(entryIndex);
                    publicAddress = lastEntry.getAddress();
                    publicHttpPort = lastEntry.getHttpPort();
                    publicHttpsPort = lastEntry.getHttpsPort();
                    publishWebServerChanges = true;

                } else if (!autoDetectPublicAddress) {
                    // An explicit public address cannot be taken from an empty list, so
                    // auto-detect is switched back on. publishWebServerChanges is only set here
                    // when the autodetect property was present.
                    log.warnf(
                            "Auto-Detect public HTTP address was disabled but no http addresses were provided. reverting to auto-detect enabled.");
                    autoDetectPublicAddress = true;
                }

                // blow away clean the cluster_http props
                for (int i = 0; persistentSettings.getProperty("cluster.http_addr." + i + ".address") != null; i++) {
                    // The scan runs until the first index with no address key, so for entries 0
                    // and 1 it removes the keys for 0 and 1 and stops at 2; gaps in the numbering
                    // end the loop early.
                    persistentSettings.removeIntermediate("cluster.http_addr." + i + ".address");
                    persistentSettings.removeIntermediate("cluster.http_addr." + i + ".port");
                    persistentSettings.removeIntermediate("cluster.http_addr." + i + ".sslport");
                }

                if (publishWebServerChanges) {
                    webServerManager.setPublicAddressProperties(
                            autoDetectPublicAddress,
                            publicAddress,
                            publicHttpPort,
                            publicHttpsPort
                    );
                }
            }

        } catch (Exception e) {
            getLogger().error("Error loading redundancy settings.", e);
        }
        return persistentSettings;
    }

    /**
     * Loads a fresh disk-backed object, which also reruns the migration in loadPersistentSettings,
     * and copies the in-memory settings onto it. When loading fails the save is skipped quietly,
     * apart from the error already logged.
     */
    protected void saveSettings() {
        PersistantRedundancySettings disk = loadPersistentSettings();
        if (disk != null) {
            disk.setMaxStorageFrequencyMS(0);
            disk.copyFrom(settings);
        }
    }

    /**
     * Returns a detached copy, so callers can edit it and pass it to applySettings without
     * changing the live settings first.
     */
    @Override
    public RedundancySettings getSettings() {
        BasicRedundancySettings ret = new BasicRedundancySettings();
        ret.copyFrom(settings);
        return ret;
    }

    public RedundancySettings getDirectSettings() {
        return settings;
    }

    /**
     * The restart check must run before settings.copyFrom, because it compares the incoming values
     * against the current ones. Once the copy is done, getSettings would match newSettings and no
     * change would be seen. Settings are saved in every case. Only a major change tears down and
     * rebuilds the state manager; otherwise the existing manager receives the new values.
     */
    @Override
    public void applySettings(RedundancySettings newSettings) {
        boolean majorChange = isRestartRequired(newSettings);

        getLogger().info("Applying settings modifications to the redundancy system.");

        audit(newSettings);

        settings.copyFrom(newSettings);

        // Save settings even if not a major change
        saveSettings();

        if (majorChange) {
            getLogger().info("Re-initializing redundancy system due to major configuration change.");
            // Incoming queueable messages are held while no usable state manager exists and
            // released only after the new one has started.
            setQueued(true);

            // A master tells its connected backup to reset its network connection before this
            // side's state manager is torn down.
            if (stateMgr instanceof MasterStateManager) {
                ServerId backupAddr = stateMgr.getPeerAddress();
                if (backupAddr != null) {
                    ServerInterface backup = getContext().getGatewayAreaNetworkManager().getServer(backupAddr);
                    backup.post("ResetGanConnection", null);
                }
            }

            // The listener is detached first so the stopping manager cannot push stale state
            // events out through this object.
            stateMgr.removeRedundancyStateListener(this);
            stateMgr.stop();

            // The synchronization manager is cycled, not recreated, so providers registered
            // earlier stay registered.
            syncMgr.stop();
            syncMgr.start();

            // Builds the manager for the role now implied by the new settings and license, and
            // updates currentRole as it does so.
            stateMgr = createStateManager();
            stateMgr.addRedundancyStateListener(this);
            stateMgr.start();

            setQueued(false);
        } else {
            stateMgr.updateSettings(settings);
        }
    }

    /**
     * Writes one gateway audit record for the settings change, with the new values as the action
     * value. Nothing is recorded when no gateway audit profile is configured, and an unknown audit
     * context is used when none is available.
     */
    private void audit(RedundancySettings newSettings) {
        AuditManager auditManager = context.getAuditManager();
        AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        if (gatewayAuditProfile != null) {
            AuditContext auditContext = auditManager.getAuditContext().orElseGet(AuditContext.UNKNOWN);
            gatewayAuditProfile.audit(auditContext.toRecordBuilder()
                    .setAction(
                            AuditAction.GatewayConfigUpdated.toString()
                    )
                    .setActionTarget("Redundancy Settings")
                    .setActionValue(settingsToString(newSettings))
                    .build()
            );
        }
    }

    /**
     * Builds the audit text as comma-separated Name=value pairs, for example "NodeRole=Master,
     * GanHost=..., GanPort=...", with a fixed field order.
     */
    @SuppressWarnings("deprecation")
    private static String settingsToString(RedundancySettings settings) {
        StringJoiner joiner = new StringJoiner(", ");
        joiner.add("NodeRole=" + settings.getNodeRole());
        joiner.add("GanHost=" + settings.getGanHost());
        joiner.add("GanPort=" + settings.getGanPort());
        joiner.add("StandbyActivityLevel=" + settings.getStandbyActivityLevel());
        joiner.add("AutoDetectLocalInterface=" + settings.getAutoDetectLocalInterface());
        joiner.add("LocalInterfaceBind=" + settings.getLocalInterfaceBind());
        joiner.add("SystemStateUID=" + settings.getSystemStateUID());
        joiner.add("GanHttpConnectTimeout=" + settings.getGanHttpConnectTimeout());
        joiner.add("GanEnableSsl=" + settings.getGanEnableSsl());
        joiner.add("GanHttpReadTimeout=" + settings.getGanHttpReadTimeout());
        joiner.add("GanPingMaxMissed=" + settings.getGanPingMaxMissed());
        joiner.add("GanPingRate=" + settings.getGanPingRate());
        joiner.add("GanPingTimeout=" + settings.getGanPingTimeout());
        joiner.add("GanWebsocketTimeout=" + settings.getGanWebsocketTimeout());
        joiner.add("FailoverTimeout=" + settings.getFailoverTimeout());
        joiner.add("BackupHistoryLevel=" + settings.getBackupHistoryLevel());
        joiner.add("BackupReconnectPeriod=" + settings.getBackupReconnectPeriod());
        joiner.add("RuntimeQueueMaxLength=" + settings.getRuntimeQueueMaxLength());
        joiner.add("StartupJoinWaitTime=" + settings.getStartupJoinWaitTime());
        joiner.add("MaxDiskMB=" + settings.getMaxDiskMB());
        joiner.add("SystemStateRevision=" + settings.getSystemStateRevision());
        joiner.add("MasterRecoveryMode=" + settings.getMasterRecoveryMode());
        return joiner.toString();
    }

    /**
     * Called whenever the system's license changes. Determines the role
     * that this system is going to play based on that license, then
     * re-initializes the cluster system based on that role.
     */
    protected void evaluateRole() {
        // The target role can differ from settings.getNodeRole() only through the license backup
        // flag; if the license is unchanged and the role is the same, nothing happens.
        NodeRole target = getRole(settings);
        if (currentRole != target) {
            log.info("Updating redundancy role due to application of gateway license.");

            // Licensing changes can trump settings
            if (settings.getNodeRole() != target) {
                // A license-forced role is written into the stored settings, so the role persists
                // in the saved file.
                settings.setNodeRole(target);
                saveSettings();
            }

            // Passing the live object makes copyFrom copy it onto itself; the call still rebuilds
            // the state manager, because isRestartRequired sees currentRole differ from the target
            // role.
            applySettings(settings);
        }
    }

    /**
     * Determines and returns the desired role based on the currently applied
     * license key. A license with the "backup" flag forces the Backup role.
     *
     * @param settings the redundancy settings
     *
     * @return the node role.
     */
    protected NodeRole getRole(RedundancySettings settings) {
        // A license carrying the backup flag overrides the configured role. Without a license
        // manager or a platform license, the configured role is used.
        if (context.getLicenseManager() != null && context.getLicenseManager().getPlatformLicense().map(d -> d.checkFlag("backup")).orElse(false)) {
            return NodeRole.Backup;
        }
        return settings.getNodeRole();
    }

    /**
     * Determines whether the given configuration requires a processing node
     * restart.
     *
     * @param settings the redundancy settings
     *
     * @return <code>true</code> if the given settings require a restart.
     */
    protected boolean isRestartRequired(RedundancySettings settings) {
        boolean required = currentRole != getRole(settings);

        // in autodetect mode and not trying autodetect, the local nic binding will change.
        required |= getSettings().getAutoDetectLocalInterface() !=
            settings.getAutoDetectLocalInterface() && !settings.getAutoDetectLocalInterface();

        // not trying automatic local interface determination, but user has
        // changed the field.
        required |= !settings.getAutoDetectLocalInterface() &&
            !TypeUtilities.equalsIgnoreCase(getSettings().getLocalInterfaceBind(), settings.getLocalInterfaceBind());

        // check for a change that modifies backup's gan connection parameters
        if (currentRole == NodeRole.Backup) {
            // Network connection parameters only force a rebuild on a backup, since the backup is
            // the node that opens the connection to the master.
            required |= ganSettingChanged(getSettings(), settings);
        }

        return required;
    }

    // method to check for GAN settings change
    @SuppressWarnings("deprecation")
    protected boolean ganSettingChanged(RedundancySettings cSettings, RedundancySettings pSettings) {
        // Returns true when any of the host, port, SSL, ping, websocket or HTTP timeout values
        // differ; the host is compared without regard to letter case.
        return !(cSettings.getGanHost().equalsIgnoreCase(pSettings.getGanHost()) &&
            cSettings.getGanPort() == pSettings.getGanPort() &&
            cSettings.getGanEnableSsl() == pSettings.getGanEnableSsl() &&
            cSettings.getGanPingRate() == pSettings.getGanPingRate() &&
            cSettings.getGanPingTimeout() == pSettings.getGanPingTimeout() &&
            cSettings.getGanPingMaxMissed() == pSettings.getGanPingMaxMissed() &&
            cSettings.getGanWebsocketTimeout() == pSettings.getGanWebsocketTimeout() &&
            cSettings.getGanHttpConnectTimeout() == pSettings.getGanHttpConnectTimeout() &&
            cSettings.getGanHttpReadTimeout() == pSettings.getGanHttpReadTimeout());
    }

    @Override
    public Long getMasterStartTime() {
        return getStateManager().getMasterStartTime();
    }

    /**
     * Produces a state manager based on the currently applied settings.
     */
    protected StateManager createStateManager() {
        // Any exception while building the role's manager falls back to an Independent manager, so
        // the gateway still starts.
        try {
            // Special secret testing hacks:
            if ("true".equals(System.getProperty("ignition.test.backupstateloader"))) {
                // This test path returns before currentRole is assigned, so currentRole keeps its
                // previous value.
                return new FakeBackupTestManager(context, this, settings);
            }

            currentRole = getRole(settings);

            if (currentRole == NodeRole.Independent) {
                return new IndependentStateManager(context, syncMgr, settings);
            } else if (currentRole == NodeRole.Master) {
                return new MasterStateManager(context, syncMgr, settings);
            } else { // Backup
                // Only the backup manager receives this object as its channel message dispatcher,
                // so channel messages reaching the backup are routed through dispatchMessage.
                BackupStateManager mgr = new BackupStateManager(context, syncMgr, settings);
                mgr.setChannelMessageDispatcher(this);
                return mgr;
            }
        } catch (Exception e) {
            getLogger().error(
                "An error occurred while instantiating the cluster state manager. " +
                    "The system will be started as 'Independent' until the error is resolved.", e);

            return new IndependentStateManager(context, syncMgr, settings);
        }
    }

    /**
     * Only receivers wrapped in QueueableMessageReceiver are affected; receivers added with queue
     * set to false, such as the task protocol receiver, always run immediately. The map is locked
     * during the iteration because it is a synchronized map and other threads may add or remove
     * receivers.
     */
    protected void setQueued(boolean q) {
        queued = q;
        synchronized (protocols) {
            for (MessageReceiver recv : protocols.values()) {
                if (recv instanceof QueueableMessageReceiver) {
                    ((QueueableMessageReceiver) recv).setQueueMessages(q);
                }
            }
        }
    }

    /**
     * Register a new channel message endpoint.
     *
     * @param protocol the endpoint protocol.
     * @param recv the message receiver.
     */
    @Override
    public void addMessageReceiver(String protocol, MessageReceiver recv) {
        addMessageReceiver(protocol, recv, true);
    }

    /**
     * A new wrapper takes the current queued flag, so a receiver added during startup or
     * reconfiguration holds its messages until setQueued(false). A second registration under the
     * same protocol replaces the first.
     */
    public void addMessageReceiver(String protocol, MessageReceiver recv, boolean queue) {
        if (queue) {
            QueueableMessageReceiver q = new QueueableMessageReceiver(recv);
            q.setQueueMessages(queued);
            recv = q;
        }

        protocols.put(protocol, recv);
    }

    /**
     * Unregister a channel message endpoint.
     *
     * @param protocol the endpoint protocol.
     * @param recv the message receiver.
     */
    @Override
    public void removeMessageReceiver(String protocol, MessageReceiver recv) {
        // Removal is keyed by protocol alone, so whatever receiver is registered under that name
        // is removed.
        protocols.remove(protocol);
    }

    /**
     * Try to execute the given action on both the local and
     * remote nodes atomically, where appropriate.
     */
    @Override
    public Serializable executeTask(RedundantTask task) throws Exception {
        return executeTask(RUN_TASK_PROTOCOL, task, true);
    }

    /**
     * Send the given message on the given protocol to the peer
     * node for processing, and return the result.
     */
    @Override
    public Serializable executeTask(String protocol, Serializable message) throws Exception {
        return executeTask(protocol, message, true);
    }

    // Send the given message on the given protocol to the peer
    // node for processing, and return the result.
    public Serializable executeTask(String protocol, Serializable message, boolean async) throws Exception {
        // Only a master or independent node may originate tasks; a backup gets an exception before
        // anything runs.
        if (getCurrentState().getRole() == NodeRole.Backup) {
            throw new Exception("Cannot send messages on backup node.");
        }

        // The message is first dispatched locally. Then, in ExecuteTask.run, the state manager
        // receives it through queueUpdateTask, and the independent manager does nothing with it.
        SRMessage srmsg = new SRMessage(protocol, message, true);
        ExecuteTask task = new ExecuteTask(srmsg);
        // Both public overloads pass true, so the task runs on the execution manager and this
        // thread blocks in waitForResult. With false it runs inline, and waitForResult returns at
        // once because finished is already set.
        if (async) {
            context.getExecutionManager().executeOnce(task);
        } else {
            task.run();
        }
        return task.waitForResult();
    }

    /**
     * Picks which legacy HTTP address becomes the public address during migration. It defaults to
     * the last list entry, and a system property can override the index. A value that does not
     * parse is logged and the last index is kept.
     */
    private int getClusterUpgradeIndex(PersistantRedundancySettings persistentSettings) {

        int entryIndex = persistentSettings.getHttpAddresses().size() - 1;

        if (System.getProperty("redundancy.cluster.upgrade.index") != null) {
            try {
                entryIndex = Integer.parseInt(System.getProperty("redundancy.cluster.upgrade.index"));
            } catch (NumberFormatException e) {
                log.warnf(
                        "`redundancy.cluster.upgrade.index` property found, but not parseable to an integer",
                        e
                );
            }
        }

        return entryIndex;
    }

    /**
     * Restore the non-temporal parts of a backup file prior to full
     * gateway initialization.
     */
    private void doBasicRestore(ContextStartup startupState) throws IOException {
        // Does nothing when startup did not supply a backup file or the file is missing.
        File backupFile = startupState.getBackupFile();

        if ((backupFile == null) || !backupFile.exists()) {
            return;
        }

        // check to see if the incoming backup has the JDBC data
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(backupFile));
        // A first pass over the archive only detects whether any JDBC entry exists, so the
        // existing driver directory is cleared only when the backup will replace it.
        ZipEntry entry;
        boolean hasJdbcJars = false;

        while ((entry = zipIn.getNextEntry()) != null) {
            String name = entry.getName();
            if (name.startsWith("user-lib/jdbc")) {
                // At least one JDBC jar is here, we stop now to see if we need to clean up the existing
                // JDBC directory.
                hasJdbcJars = true;
                break;
            }
        }
        zipIn.close();

        // Start the extraction. We're basically going to extract everything
        // but -some- of the configuration files.

        zipIn = new ZipInputStream(new FileInputStream(backupFile));
        File jdbcDir = new File(context.getSystemManager().getUserLibDir().getPath() + File.separator + "jdbc");

        if (hasJdbcJars) {
            // The backup contains jdbc. Lets clear out existing jars (except the dbcp2/pool2 ones)
            // to keep those up to date
            Pattern dbcpJarPattern = Pattern.compile("commons-(dbcp2|pool2).*\\.jar");
            // Keeps the bundled connection pool jars. For example, commons-dbcp2-2.9.0.jar and
            // commons-pool2-2.11.jar match the pattern and are kept, while a vendor driver jar is
            // deleted.
            File[] jdbcFiles = jdbcDir.listFiles((dir, name) -> !dbcpJarPattern.matcher(name).find());
            if (jdbcFiles != null) {
                for (File jdbcFile : jdbcFiles) {
                    jdbcFile.delete();
                }
            }
        }

        // Top-level entries that are never restored. The gateway's configuration files are added
        // below, and the license file is also kept when the restore comes from joining a cluster,
        // so the local license survives.
        Set<String> ignoredFiles = new HashSet<>(Arrays.asList(
            "backupinfo.xml",
            "cluster.xml",
            "redundancy.xml",
            "jnlp-exports.conf",
            "jnlp-opens.conf"
        ));

        // Entries under user-lib/pylib/collections are left out of the pylib restore below.
        Pattern pyLibExclusionPattern = Pattern.compile("user-lib/pylib/collections/.*");

        ignoredFiles.addAll(BackupServlet.getConfigFiles(startupState.getContext()));
        if (startupState.isStateFromClusterJoin()) {
            ignoredFiles.add("license.ipl");
        }

        File dataDir = context.getSystemManager().getDataDir();

        String perspectiveModulesDirName = "modules/com.garvozo.perspective/";
        File perspectiveModulesDir = GatewayUtils.getSubFile(dataDir, perspectiveModulesDirName);
        // The existing perspective module directory and the sfc directory are deleted before
        // extraction, so their contents afterwards come only from the archive.
        FileUtils.deleteQuietly(perspectiveModulesDir);

        String sfcDirName = "sfc/";
        File sfcDir = GatewayUtils.getSubFile(dataDir, sfcDirName);
        FileUtils.deleteQuietly(sfcDir);

        // Loop through all entries in the backup file and determine
        // if they need to be restored.
        while ((entry = zipIn.getNextEntry()) != null) {
            // Each entry goes through the three checks below in turn. The general extraction runs
            // for every entry except those under db/, modules/ or user-lib/, db_backup entries and
            // ignored names, and entries under the perspective module directory are extracted
            // anyway. So modules/com.garvozo.perspective/x.modl is restored, while
            // modules/other.modl and db/config.idb are not.
            String name = entry.getName();

            // skip anything on the ignoredFiles list, db/*, modules/*, db_backup/*
            if (!entry.isDirectory() && (!(name.startsWith("db/") || name.startsWith("modules/") ||
                name.startsWith("user-lib/") || ignoredFiles.contains(name) ||
                name.startsWith("db_backup")) || name.startsWith(perspectiveModulesDirName))) {

                // obtain file to extract this entry to.
                File destination = GatewayUtils.getSubFile(context.getSystemManager().getDataDir(),
                    name
                );

                if (!destination.getParentFile().exists()) {
                    destination.getParentFile().mkdirs();
                }

                log.debug("Restoring: decompressing " + name);

                // copy this entry into the specified destination.
                FileOutputStream fout = new FileOutputStream(destination);

                try {
                    IOUtils.copy(zipIn, fout);
                } finally {
                    IOUtils.closeQuietly(fout);
                }
            }

            // restore the jdbc jars
            if (!entry.isDirectory() && name.startsWith("user-lib/jdbc") && !ignoredFiles.contains(name)) {
                log.debug("Restoring: decompressing " + name);

                // need to only take the jar name and store elsewhere
                String[] nameElements = name.split("/");
                // Directory structure inside the JDBC folder is flattened, so
                // user-lib/jdbc/vendor/driver.jar is written as jdbc/driver.jar. The reassigned
                // name no longer starts with user-lib, so the pylib check below does not match the
                // same entry.
                name = nameElements[nameElements.length - 1];

                if (!jdbcDir.exists()) {
                    jdbcDir.mkdirs();
                }

                File destination = new File(jdbcDir.getPath() + File.separator + name);
                // Rejects an entry whose flattened name would resolve outside the JDBC directory
                // before any file is opened.
                requireInside(jdbcDir, destination, entry.getName());
                FileOutputStream fout = new FileOutputStream(destination);

                try {
                    IOUtils.copy(zipIn, fout);
                } finally {
                    IOUtils.closeQuietly(fout);
                }
            }

            // restore anything in the user library pylib directory
            if (!entry.isDirectory() && name.startsWith("user-lib/pylib") && !pyLibExclusionPattern.matcher(name).matches()) {
                // For user-lib/pylib/foo/bar.py, indexOfDifference against "user-lib/" returns 9.
                // The substring is then pylib/foo/bar.py, placed under the user library directory,
                // and requireInside checks that the resolved path stays within it.
                log.debug("Restoring: decompressing " + name);

                // generalize user-lib/pylib/* to find the "/"
                int index = StringUtils.indexOfDifference("user-lib/", name);

                // retrieve location of library
                File userLibDir = context.getSystemManager().getUserLibDir();
                File destination = new File(userLibDir.getPath() + File.separator +
                    name.substring(index));
                requireInside(userLibDir, destination, name);

                if (!destination.getParentFile().exists()) {
                    destination.getParentFile().mkdirs();
                }

                FileOutputStream fout = new FileOutputStream(destination);

                // copy in the library from the backup
                try {
                    IOUtils.copy(zipIn, fout);
                } finally {
                    IOUtils.closeQuietly(fout);
                }
            }
        }

        zipIn.close();

        // Reloads the JDBC driver class loader only when the archive contained driver jars.
        if (context instanceof IgnitionGateway && hasJdbcJars) {
            // refresh the jdbc driver if we restored any jdbc jars
            ((IgnitionGateway) context).reloadJDBCClassLoader();
        }
    }

    /**
     * Compares canonical paths so that ".." segments and links are resolved first. The trailing
     * separator keeps a sibling directory from passing: /data/jdbc2/x.jar does not start with
     * /data/jdbc/, so it is rejected.
     */
    private static void requireInside(File baseDir, File destination, String entryName) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String destPath = destination.getCanonicalPath();
        if (!destPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Backup entry '" + entryName + "' resolves outside of " + basePath);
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

    protected void notifyCurrentStateChanged(RedundancyState currentState) {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores alternating class and listener entries, so the loop steps by
        // two from the end, and the most recently added listener is notified first. Each
        // listener's exception is logged separately, so one failing listener does not stop the
        // others from being notified.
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

    protected void notifyConnectionStateChanged(ClusterPeerConnectionStatus status) {
        // Client sessions receive refreshed gateway addresses before listeners hear of the
        // connection change.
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
     * @return the serializable result of message execution.
     */
    @Override
    public Serializable dispatchMessage(SRMessage message) throws Exception {
        // Incoming messages are rejected unless the context is starting or running, and the
        // exception message includes the current state.
        if (!isContextReady()) {
            throw new Exception("Received message while context is not ready. " +
                "(context=" + (context == null ? "null" : context.getState()) + ")");
        }

        Serializable ret = null;
        MessageReceiver recv = protocols.get(message.getProtocol());
        if (recv != null) {
            if (log.isTraceEnabled()) {
                log.trace("<- Async message received on protocol \"" + message.getProtocol() + "\"");
            }

            // For a queueable receiver, whether this runs now or is held depends on the queued
            // flag set by setQueued.
            ret = recv.receiveCall(message.getPayload());
        } else {
            // An unknown protocol is only logged, and the caller receives null as the result.
            log.warn("Received message for unknown protocol \"" + message.getProtocol() + "\"");
        }

        return ret;
    }

    /**
     * Sends an address update to clients.
     */
    public void updateAddressesInClients() {
        // Addresses are read through the context's redundancy manager. An independent node sends
        // its own addresses as an independent-address-update. Otherwise the master and backup
        // lists go out as two notifications, each in its own try block, so a failure sending one
        // does not prevent the other.
        if (currentRole == NodeRole.Independent) {
            try {
                GatewayAddressGroup addresses = context.getRedundancyManager().getAllHttpAddresses();
                List<HttpURL> independentList = addresses.getMasterAddresses();
                log.debugf("Updating clients with independent addresses [%s]", independentList);
                context.getGatewaySessionManager().sendNotification(
                    7,
                    "ignition",
                    "independent-address-update",
                    (Serializable) independentList
                );
            } catch (Exception e) {
                log.error("Error sending client independent address node change message.", e);
            }
        } else {
            try {
                GatewayAddressGroup addresses = context.getRedundancyManager().getAllHttpAddresses();
                List<HttpURL> masterAddresses = addresses.getMasterAddresses();
                log.debugf("Updating clients with cluster master addresses [%s]", masterAddresses);
                context.getGatewaySessionManager().sendNotification(
                    7,
                    "ignition",
                    "master-address-update",
                    (Serializable) masterAddresses
                );
            } catch (Exception e) {
                log.error("Error sending client master address node change message.", e);
            }
            try {
                GatewayAddressGroup addresses = context.getRedundancyManager().getAllHttpAddresses();
                List<HttpURL> backupAddresses = addresses.getBackupAddresses();
                log.debugf("Updating clients with cluster backup addresses [%s]", backupAddresses);
                context.getGatewaySessionManager().sendNotification(
                    7,
                    "ignition",
                    "backup-address-update",
                    (Serializable) backupAddresses
                );
            } catch (Exception e) {
                log.error("Error sending client backup address node change message.", e);
            }
        }
    }

    public UUID getSessionId() {
        return stateMgr.getSessionId();
    }

    public long getActiveStartTime() {
        return stateMgr.getActiveStartTime();
    }

    /**
     * The task that stores control values into a
     * data structure to prepare them for execution,
     * then executes them.
     */
    protected class ExecuteTask implements Runnable {
        private final SRMessage task;

        private Serializable result;
        private Exception execError = null;
        private boolean finished = false;

        public ExecuteTask(SRMessage task) {
            this.task = task;
        }

        /**
         * Runs the message locally, then hands it to the state manager, and always sets finished
         * and wakes the waiter in finally, even on failure. Being synchronized, it shares a
         * monitor with waitForResult; wait releases that monitor, so run can enter while a caller
         * is waiting.
         */
        @Override
        public synchronized void run() {
            try {
                result = dispatchMessage(task);

                // The peer update is queued only after local dispatch succeeds; an exception
                // thrown by dispatchMessage skips it and is reported to the waiting caller
                // instead.
                if (getStateManager() != null) {
                    getStateManager().queueUpdateTask(task);
                } else {
                    getLogger().warn("Task was executed against redundancy system " +
                        "before the system was ready.");
                }
            } catch (Exception e) {
                execError = e;
            } finally {
                finished = true;
                notify();
            }
        }

        /**
         * Returns the dispatch result, or rethrows the exception that run recorded. If one wait of
         * up to TASK_EXECUTE_TIMEOUT ends while the task has not finished, a timeout exception is
         * recorded and thrown.
         */
        public synchronized Serializable waitForResult() throws Exception {
            while (!finished) {
                wait(TASK_EXECUTE_TIMEOUT);

                if (!finished && (execError == null)) {
                    execError = new Exception(
                        "The operation exceeded the allowed amount of time to finish.");
                    break;
                }
            }

            if (execError != null) {
                throw execError;
            }

            return result;
        }
    }

    /**
     * A shared monitor that callers can synchronize on while changing configuration state.
     */
    @Override
    public Object getConfigLock() {
        return configObject;
    }

    public boolean isAutoDetectHttp() {
        return ((WebResourceManagerImpl) context.getWebResourceManager()).getWebServerManager().getConfig()
            .isAutoDetectPublicAddress();
    }

    /**
     * Returns the address to the master gateway, and optionally a list of backup addresses.
     *
     * @return the master addresses and, where known, the backup addresses
     */
    @Override
    public GatewayAddressGroup getAllHttpAddresses() {
        // The master addresses always come from the state manager. The backup list is filled with
        // this node's own addresses when it is the backup, with the peer's addresses when it is a
        // master with a known peer, and left unset for an independent node.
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
     * @return metrics about the cluster system.
     */
    public List<MetricValue> getMetrics() {
        // The current state manager appends its metrics to the list; the independent manager adds
        // none, so the list is empty for an independent node.
        List<MetricValue> ret = new LinkedList<>();
        stateMgr.appendMetrics(ret);
        return ret;
    }

    @Override
    public String getLocalAddress() {
        RedundancySettings rSettings = getSettings();

        String localAddress;
        // Uses a detached copy of the settings. An explicit bind address is used only when
        // auto-detect is off and the address is not blank.
        if (!rSettings.getAutoDetectLocalInterface() && !StringUtils.isBlank(rSettings.getLocalInterfaceBind())) {
            localAddress = rSettings.getLocalInterfaceBind();
        } else {
            try {
                // Use the last usable IPv4 address found, falling back to the local host address.
                localAddress = NetworkInterface.networkInterfaces()
                    .flatMap(NetworkInterface::inetAddresses)
                    .filter(add -> !add.isAnyLocalAddress() &&
                        !add.isLoopbackAddress() &&
                        !add.isMulticastAddress() &&
                        add instanceof Inet4Address)
                    .reduce((first, second) -> second)
                    .map(InetAddress::getHostAddress)
                    .orElse(InetAddress.getLocalHost().getHostAddress());
            } catch (Exception e) {
                // Any failure while listing interfaces or resolving the local host yields the
                // literal localhost.
                localAddress = "localhost";
            }
        }

        return localAddress;
    }

    @Override
    public ServerId getPeerAddress() {
        return stateMgr.getPeerAddress();
    }

    /**
     * A state manager used in the case that redundancy is totally disabled.
     */
    protected static class IndependentStateManager extends AbstractStateManager {
        /**
         * Set when the manager is constructed, so every rebuild by createStateManager resets the
         * reported master start time.
         */
        Long startDate = System.currentTimeMillis();

        public IndependentStateManager(GatewayContext ctx, SynchronizationManager syncMgr, RedundancySettings settings) {
            super(ctx, syncMgr, settings);
        }

        @Override
        protected NodeRole getRole() {
            return NodeRole.Independent;
        }

        @Override
        public void start() {
            // no op.
        }

        @Override
        public void stop() {
            // no op.
        }

        @Override
        public PeerStatus getPeerConnectionStatus() {
            return new PeerStatus();
        }

        @Override
        public void queueUpdateTask(SRMessage msg) {
            // no op.
        }

        @Override
        public void updateSettings(RedundancySettings settings) {
            // no op.
        }

        /**
         * The two peer operations below have no meaning without a peer and throw; the outer
         * methods pass the exception on to their callers.
         */
        @Override
        public void requestPeerActivityLevel(ActivityLevel level) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void forceConfigurationSync() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Long getMasterStartTime() {
            return startDate;
        }

        @Override
        public List<HttpURL> getMasterHttpAddress() {
            return getThisNodeInfo().getHttpAddresses();
        }

        @Override
        public NodeInfo getPeerInfo() {
            return null;
        }

        /**
         * An independent node always reports itself as active with full history.
         */
        @Override
        protected void updateCurrentState(RedundancyState state) {
            state.setActivityLevel(ActivityLevel.Active);
            state.setHistoryLevel(HistoryLevel.Full);
        }

        @Override
        public void appendMetrics(List<MetricValue> metrics) {
            // no op.
        }

        /**
         * Activity requests are answered with an unsupported quality code instead of an exception.
         */
        @Override
        public QualityCode requestActivityLevel(UUID session, ActivityLevel level) {
            return QualityCode.Bad_Unsupported;
        }

        @Override
        public UUID getSessionId() {
            return null;
        }

        @Override
        public void updatePeerInfo(NodeInfo nodeInfo) {
            // no op.
        }
    }

    /**
     * Publishes the redundancy state as system tags under the Redundancy folder, updated from
     * state and connection events and rebuilt on refresh.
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

        /**
         * Pulls the current state and connection status from the enclosing manager, so the tags
         * are correct even before any event arrives.
         */
        @Override
        public void refresh() {
            redundancyStateChanged(RedundancyManagerImpl.this.getCurrentState());
            redundancyConnStatusChanged(RedundancyManagerImpl.this.getPeerConnectionStatus());
        }

        /**
         * Writes the activity level and role as their enum names, and derives the two boolean tags
         * from the same state object.
         */
        @Override
        public void redundancyStateChanged(RedundancyState state) {
            val(ACT_LEVEL, state.getActivityLevel().name());
            val(ROLE, state.getRole().name());
            val(IS_ACTIVE, state.getActivityLevel() == ActivityLevel.Active);
            val(IS_MASTER, state.getRole().actsAsMaster());
        }

        /**
         * Writes whether the peer is connected and the peer identifier reported by the connection
         * status.
         */
        @Override
        public void redundancyConnStatusChanged(ClusterPeerConnectionStatus connStat) {
            val(PEER_CONNECTED, connStat.isConnected());
            val(PEER_ID, connStat.getPeerId());
        }
    }
}
