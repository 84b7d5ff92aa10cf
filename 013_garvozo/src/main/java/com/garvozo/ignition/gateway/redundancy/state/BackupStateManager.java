/*
 * Runs the backup side of a redundant pair: it opens a gateway-network connection to the master
 * and registers a session by running SessionInitializer repeatedly until the master accepts it or
 * reports a permanent incompatibility. From the channel state and the level the master negotiated,
 * it then derives this node's activity, project and history levels. The master drives the node
 * through calls on this class: requestActivityLevel changes the negotiated level, deliverModules
 * and streamGwbk install modules or a system restore and then restart the gateway, and the reset
 * intent rebuilds the connection. start creates the connection and registers the intent; stop
 * shuts the connection down and unregisters the intent. destroySession clears the attempt counters
 * for module and restore transfers.
 */
package com.garvozo.ignition.gateway.redundancy.state;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.modules.ModuleConfiguration;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.modules.ModuleUtil;
import com.garvozo.ignition.gateway.redundancy.channels.gan.RedundancyGanConnection;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RegistrationResult;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RestoreInfo;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ChannelState;
import com.garvozo.ignition.gateway.redundancy.types.HistoryLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Sub-component of the redundancy manager to manage logic specific to the Backup node role.
 */
public class BackupStateManager extends AbstractStateManager {

    /**
     * Name under which ResetConnectionIntent is registered in start and unregistered in stop; both
     * getName and getDisplayName return it, so registration and removal refer to the same intent.
     */
    public static final String RESET_INTENT_NAME = "ResetGanConnection";

    /** The gan connection to the master, if active */
    RedundancyGanConnection backupConnection = null;
    
    /**
     * Holds the master's start time from the last good registration result; it stays 0 until
     * SessionInitializer succeeds.
     */
    private long masterStartTime = 0;

    /**
     * Counts refused registrations, checked against moduleXferMax (3) in SessionInitializer, which
     * increments before comparing; with this initial value of 1 the first refusal reads as 2, and
     * after destroySession sets it to 0 the first refusal reads as 1.
     */
    private final AtomicInteger moduleXferAttempted = new AtomicInteger(1);
    
    /**
     * Counts restore transfers in the current window; streamGwbk increments it on every call and
     * destroySession resets it to 0.
     */
    private final AtomicInteger gwbkXferAttempted = new AtomicInteger(0);
    /**
     * Length of the lockout that handleGwbkFail starts when a failed restore reaches the attempt
     * limit.
     */
    private static final int XFER_FAIL_EXPIRATION_MINUTES = 10;
    /**
     * Restore attempts beyond the limit are refused until this instant; it starts at construction
     * time, so it only blocks once handleGwbkFail has moved it forward.
     */
    private final AtomicReference<Instant> gwbkXferExpiration = new AtomicReference<>(Instant.now());
    

    /**
     * The last negotiated activity level shared by the master
     */
     protected ActivityLevel negotiatedLevel = ActivityLevel.Undecided;

    /**
     * The sync-manager listener maps its state onto project state: only CONNECTED_SYNCHED gives
     * Good, any other state gives OutOfDate, and calculateNewState copies that value into each new
     * state.
     */
    public BackupStateManager(GatewayContext context, SynchronizationManager syncMgr, RedundancySettings settings) {
        super(context, syncMgr, settings);
        this.syncMgr.setStateListener(ms ->
                setProjectState(ms == SynchronizationManager.ManagerState.CONNECTED_SYNCHED ?
                        ProjectState.Good : ProjectState.OutOfDate));
    }

    @Override
    protected String getLoggerName() {
        return super.getLoggerName() + ".BackupStateManager";
    }

    @Override
    protected NodeRole getRole() {
        return NodeRole.Backup;
    }
    
    /**
     * Reports connected only when the channel state is exactly CONNECTED, so UNSURE, ERRORED or
     * INCOMPATIBLE all read as not connected.
     */
    @Override
    public PeerStatus getPeerConnectionStatus() {
        
        return new PeerStatus(ChannelState.CONNECTED == getChannelState(),
                syncMgr.getLastSyncTimestamp(), getPeerInfo());
    }

    /**
     * Requests are sent under the current session id; with no established connection the request
     * is only logged, and any exception from the service call is logged instead of thrown, so
     * callers never see a failure.
     */
    @Override
    public void requestPeerActivityLevel(ActivityLevel level) {
        try {
            if (isConnectionEstablished()) {
                getService().requestActivityLevel(getSessionId(), level);
                getLogger().debugf("Requested that the master become '%s'", level);
            } else {
                getLogger().warnf("Cannot request that the master become '%s', connection is not established.", level);
            }
        } catch (Exception e) {
            log.error("Could not dispatch node responsibility request to master", e);
        }
    }

    /**
     * Written from SessionInitializer on each registration result and from requestActivityLevel
     * when the master calls in; the monitor on this pairs with getNegotiatedActivityLevel so both
     * threads see the latest value.
     */
    protected void setNegotiatedActivityLevel(ActivityLevel level) {
        getLogger().info(String.format("Negotiated activity level has changed. The master node has asked this node to become '%s'", level == ActivityLevel.Active ? "active" : "not active"));
        synchronized (this) {
            this.negotiatedLevel = level;
        }
    }
    
    /**
     * Copies the field under the same monitor that setNegotiatedActivityLevel uses, then returns
     * the copy.
     */
    protected ActivityLevel getNegotiatedActivityLevel() {
        ActivityLevel negotiatedLevel;
        synchronized (this) {
            negotiatedLevel = this.negotiatedLevel;
        }
        return negotiatedLevel;
    }
    
    /**
     * Every rule below can only switch active on, so the node is active if any of them holds.
     * Example: existing level Cold, channel UNSURE, negotiated Undecided and join-wait still
     * running gives Undecided. The same inputs after join-wait has expired give the configured
     * standby level, unless another rule set active.
     */
    @Override
    protected void calculateNewState(RedundancyState newState) {

        // Without a connection object there is no channel or negotiated level to reason about, so
        // the node takes the standby level with Unknown project state.
        if (backupConnection == null) {
            // this can occur if the backup node is initialized before the connection is ready
            newState.setActivityLevel(getSettings().getStandbyActivityLevel());
            newState.setProjState(ProjectState.Unknown);
            return;
        }

        newState.setProjState(getProjectState());

        ChannelState channelState = getChannelState();
        // channelDown comes from isConnectionEstablished, not from channelState, so the two checks
        // below can disagree.
        boolean channelDown = !isConnectionEstablished();
        ActivityLevel theNegotiatedLevel = getNegotiatedActivityLevel();
        ActivityLevel existingLevel = getCurrentState().getActivityLevel();
        NodeInfo peerInfo = getPeerInfo();
        
        getLogger().debug(
            String.format("Calculating activity. Existing level: %s, Channel state: %s, negotiated level: %s, project state: %s, join-wait expired: %s",
                existingLevel, channelState, theNegotiatedLevel, newState.getProjState(), hasJoinWaitExpired()));
        
        boolean active = false;
        
        if (channelDown) {
            
            // A positive value means the network is marked temporarily down; in that case a down
            // channel alone does not activate the backup.
            long downUntil = redundancyManager.getNetworkTemporarilyDownUntil();
            if (downUntil > 0) {
                getLogger().debugf("Gateway network to the master is temporarily down. This node will not become " +
                        "active until after the join wait period has expired.");
            } else {
                getLogger().debug("Connection to master is down, the backup will become active");
                active = true;
            }
        }
        
        // A master request for Active activates the node whatever the channel state.
        if(theNegotiatedLevel == ActivityLevel.Active){
            getLogger().debug("Master has requested that this node become active");
            active = true;
        }

        // Waiting for the master to deactivate
        if (existingLevel == ActivityLevel.Active && theNegotiatedLevel == ActivityLevel.Cold && !hasJoinWaitExpired()) {
            // Stays active only while the master is not reported active; a null peerInfo counts as
            // a master that is not active.
            if (peerInfo == null || peerInfo.getActivityLevel() != ActivityLevel.Active) {
                active = true;
                getLogger().debug("Waiting for master to sync, staying active.");
            }
        }

        // With an UNSURE channel an already active node keeps its level instead of dropping to
        // standby.
        if (channelState == ChannelState.UNSURE && existingLevel == ActivityLevel.Active) {
            getLogger().debug("This node is already active, and the channel state is 'Unsure'. Will remain active");
            active = true;
        }

        // Don't need to activate yet, just wait for join-wait timeout to happen
        if (existingLevel != ActivityLevel.Active && ChannelState.UNSURE == channelState && !hasJoinWaitExpired()) {
            getLogger().trace("Node activity level will remain undecided- waiting for initial connection timeout.");
            newState.setActivityLevel(ActivityLevel.Undecided);
        } else {
            // Outside the initial join-wait, the active flag alone picks the level: Active, or
            // whatever standby level the settings hold.
            newState.setActivityLevel(active ? ActivityLevel.Active : getSettings().getStandbyActivityLevel());
        }

        // History level is upgraded to full if the master has requested that this node become active, otherwise
        // we use the history level from the settings.
        newState.setHistoryLevel(theNegotiatedLevel == ActivityLevel.Active ?
                HistoryLevel.Full :
                getSettings().getBackupHistoryLevel());
    }

    /**
     * Every settings change rebuilds the connection before recomputing state, so the new state is
     * derived with the connection built from the new settings.
     */
    @Override
    public void updateSettings(RedundancySettings settings) {
        super.updateSettings(settings);
        restartConnection(); // When settings are changed, restart the connection
        refreshState(false);
    }

    @Override
    public Long getMasterStartTime() {
        return masterStartTime;
    }

    /**
     * Order matters: the base start runs first, then local node info is published, then
     * updateSettings builds the connection, and the reset intent is registered last.
     */
    @Override
    public void start() {
        super.start();
        updateThisNodeInfo(generateLocalNodeInfo());
        updateSettings(getSettings());
        context.getGatewayNetworkManager().registerIntent(new ResetConnectionIntent());
    }

    @Override
    public void stop() {
        // Nulling the field sends calculateNewState down its no-connection branch and stops a
        // pending reinitialization task from reviving this connection.
        super.stop();
        if (backupConnection != null) {
            backupConnection.shutdown();
            backupConnection = null;
        }
        context.getGatewayNetworkManager().unregisterIntent(RESET_INTENT_NAME);
    }

    /**
     * Close any existing connections and start a new one
     */
    protected void restartConnection() {
        // The old connection is shut down and cleared before a new one is built, so the old
        // connection's delayed reinitialization task sees it is no longer current and returns.
        if (backupConnection != null) {
            backupConnection.shutdown();
            backupConnection = null;
        }

        try {
            LoggerEx connLogger = LoggerEx.newBuilder().eventSystem("redundancy").build(getLoggerName() + ".Connection");
            // The anonymous subclass feeds master-id changes into the peer address and handles a
            // peer shutdown itself instead of passing it to the default handling.
            backupConnection = new RedundancyGanConnection(getContext(), connLogger) {
                @Override
                protected void onMasterIdChanged(ServerId id) {
                    BackupStateManager.this.setPeerAddress(id);
                }

                @Override
                public void connectionChanged(ConnectionEvent event) {
                    // On a Shutdown status the same connection object is shut down and
                    // reinitialized by a task delayed by 10000; every other status goes to the
                    // default handler.
                    if (ConnectionEvent.ConnectStatus.Shutdown == event.getNewStatus()) {

                        BackupStateManager.this.getLogger().warn(
                                "Peer has shut down the gateway network connection. It will be reinitialized now.");
                        BackupStateManager.this.context.getExecutionManager().executeOnce(() -> {
                            try {
                                // If restartConnection or stop replaced or cleared the connection
                                // in the meantime, this instance is stale and is left shut down.
                                if (BackupStateManager.this.backupConnection != this) {
                                    return;
                                }
                                shutdown();
                                // Uses the settings held at the moment the task runs, not those
                                // from when the connection was built.
                                initialize(BackupStateManager.this.settings);
                            } catch (Exception e) {
                                BackupStateManager.this.getLogger().error("Could not initialize the gateway network connection", e);
                            }

                        }, 10000);
                    } else {
                        super.connectionChanged(event);
                    }
                }
            };

            backupConnection.initialize(settings);

            log.info("Connection to master node initialized.");

        } catch (Exception e) {
            log.error("Error creating redundancy connection. Check settings.", e);
            // Creation errors are logged and not rethrown; the channel is marked ERRORED.
            setChannelState(ChannelState.ERRORED);
        }
    }
    
    @Override
    public List<HttpURL> getMasterHttpAddress() {
        // Returns null when no peer info has been received yet.
        NodeInfo master = getPeerInfo();
        return master == null ? null : master.getHttpAddresses();
    }

    @Override
    public QualityCode requestActivityLevel(UUID session, ActivityLevel level) {
        getLogger().debugf("Received activity level request to transition to '%s'", level);
        
        // Only a caller holding the current session may change the negotiated level; a null or
        // mismatched session returns Bad_Unauthorized and leaves the level unchanged, while a
        // match recomputes state at once.
        if (session != null && Objects.equals(getSessionId(), session)) {
            setNegotiatedActivityLevel(level);
            refreshState(false);
            return QualityCode.Good;
        } else {
            return QualityCode.Bad_Unauthorized;
        }
    }
    
    /**
     * Counts the attempt, verifies the downloaded file's MD5 against the master's checksum, moves
     * the file into the data directory and restarts the gateway. A checksum mismatch or a failed
     * move is logged and returns normally; the method throws only when the attempt limit is
     * exceeded inside the lockout window.
     */
    @Override
    public void streamGwbk(String gwbkFileName, RestoreInfo msg, String gwbkChecksum) throws Exception {
        
        var gwbkXferMax = 3;
        var gwbkXferCurrent = gwbkXferAttempted.incrementAndGet();
        
        // Example: the fourth call gets 4 > 3; if the lockout set by handleGwbkFail has not
        // passed, it throws; once it has passed, the counter restarts at 1 and this call proceeds
        // as a first attempt.
        if (gwbkXferCurrent > gwbkXferMax) {
            if (!Instant.now().isAfter(gwbkXferExpiration.get())) {
                var errMsg = "Max number of system restore attempts has been exceeded. This redundant node cannot receive any updates from the master node.";
                getLogger().error(errMsg);
                throw new Exception(errMsg);
            } else {
                gwbkXferCurrent = 1;
                gwbkXferAttempted.set(gwbkXferCurrent);
            }
        }
        
        // The millisecond timestamp gives each restore its own file name; REPLACE_EXISTING covers
        // a name that already exists.
        var targetFileName = String.format("__state_restore_%s.gwbk", System.currentTimeMillis());
        var targetFile = GatewayUtils.getSubFile(getContext().getSystemManager().getDataDir(), targetFileName);
        
        getLogger().debug(String.format("System restore has been downloaded to '%s'. Will move to '%s'.", gwbkFileName, targetFile));
        
        var tempFile = new File(gwbkFileName);
        
        var localChecksum = HexUtils.convert(SecurityUtils.md5(tempFile));
        // Objects.equals is used so a null checksum from the master never matches the computed hex
        // string.
        if (!Objects.equals(gwbkChecksum, localChecksum)) {
            var errMsg = String.format("Restore file checksums did not match for file '%s'. This file cannot be used. Attempt %d of %d.", tempFile.getAbsolutePath(), gwbkXferCurrent, gwbkXferMax);
            getLogger().errorEvent(String.format("System restore failed. %s", errMsg));
            handleGwbkFail(gwbkXferCurrent, gwbkXferMax);
            
            return;
        }
        
        try {
            // The file is moved, not copied, so after success nothing remains at gwbkFileName.
            Files.move(Path.of(gwbkFileName), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            var errMsg = String.format(
                "Unable to transfer restore file from '%s' to '%s'. Attempt %d of %d. Error:", gwbkFileName, 
                targetFile, gwbkXferCurrent, gwbkXferMax);
            getLogger().errorEvent(String.format("System restore failed. %s", errMsg));
            handleGwbkFail(gwbkXferCurrent, gwbkXferMax);
            
            return;
        }
        
        getLogger().infoEvent("System restore file successfully downloaded and processed. System will now restart.");
        
        // The restart happens only after the file sits in the data directory under its final name.
        IgnitionGateway.get().restart();
    }
    
    /**
     * Only a failure on an attempt at or past the limit starts the lockout; earlier failures just
     * return. Example: a failure on attempt 3 sets the expiration ten minutes ahead, calls within
     * that window throw, and the first call after it resets the count to 1.
     */
    private void handleGwbkFail(int gwbkXferCurrent, int gwbkXferMax) {
        if (gwbkXferCurrent >= gwbkXferMax) {
            var newExpiration = Instant.now().plus(XFER_FAIL_EXPIRATION_MINUTES, ChronoUnit.MINUTES);
            gwbkXferExpiration.set(newExpiration);
            var errMsg = String.format("Max number of system restore attempts has been exceeded. This redundant node cannot receive any updates from the master node. A forced resync can be attempted after %d minutes.", XFER_FAIL_EXPIRATION_MINUTES);
            getLogger().error(errMsg);
        }
    }

    /* **************************************************************************************** */
    /* ************************* Backup connection to the Master ****************************** */
    /* **************************************************************************************** */

    private ScheduledFuture<?> connectFuture = null;
    /**
     * Delay between registration retries, used both for refused registrations and for exceptions.
     */
    private static final long RETRY_MS = 60000;

    @Override
    protected void initializeSession() {
        super.initializeSession();
        getLogger().debug("Scheduling session initialization...");
        // The first registration attempt is scheduled 10 ms after the session starts; later
        // attempts wait RETRY_MS.
        scheduleRegister(10);
    }

    @Override
    protected void destroySession() {
        getLogger().debug("Destroying backup session");
        // Cancels any pending registration and resets both transfer counters, so a new session
        // starts with fresh attempt limits.
        cancelRegistration();
        moduleXferAttempted.set(0);
        gwbkXferAttempted.set(0);
        super.destroySession();
    }

    protected void scheduleRegister(long timeMS) {
        // Cancelling first means this method leaves at most one scheduled SessionInitializer; the
        // session id is cleared except when INCOMPATIBLE, which keeps the id set by a refused
        // registration.
        cancelRegistration();

        if (ChannelState.INCOMPATIBLE != getChannelState()) {
            setSessionId(null);
        }

        SessionInitializer initializer = new SessionInitializer();
        // The future is kept so cancelRegistration can stop the pending attempt.
        connectFuture = getContext().getExecutionManager().executeOnce(initializer, timeMS, TimeUnit.MILLISECONDS);
    }


    protected synchronized void cancelRegistration() {
        if (connectFuture != null) {
            // cancel(true) also interrupts an attempt that is already running.
            connectFuture.cancel(true);
            connectFuture = null;
        }
    }

    /**
     * Called by master node to tell backup node to install a specific set of module files.
     * @param zipFilePath       path of the zip file containing the modules to install
     * @param toUninstallJson   json array of ids of modules to uninstall
     */
    @Override
    public void deliverModules(String zipFilePath, String toUninstallJson, List<String> toEnable, List<String> toDisable, String certificatesJson, String licenseJson) {
        // Installs every zip entry, then uninstalls the listed ids, then applies enable and
        // disable changes; any success sets doSystemRestart, and one restart at the end applies
        // all changes together.
        ModuleManagerImpl moduleManager = (ModuleManagerImpl) context.getModuleManager();
        Path modulesDirPath = ModuleUtil.getModuleRoot(context).toPath();
        boolean doSystemRestart = false;

        try (var zipFile = new ZipFile(new File(zipFilePath))) {
            var en = zipFile.entries();
            while (en.hasMoreElements()) {
                var zipEntry = en.nextElement();
                try {
                    // An entry name that resolves outside the modules directory raises
                    // IllegalArgumentException, which becomes an IOException; the outer catch logs
                    // it and stops processing the remaining entries, while the uninstall, enable
                    // and disable steps still run.
                    var expectedModlFile = SecurePathUtils.resolvePath(modulesDirPath, zipEntry.getName()).toFile();
                    var expectedModlFileName = expectedModlFile.getName();

                    // extract binary data
                    byte[] moduleBytes = GatewayUtils.unzipFile(zipFile, zipEntry.getName());
                    getLogger().infof("Installing module '%s' to match master module installation.", zipEntry.getName());

                    // Certificate and license JSON is checked again for every entry, and each
                    // check may write another timestamped file before the module is installed.
                    if (!StringUtils.isBlank(certificatesJson)) {
                        maybeSaveTempCertFiles(certificatesJson);
                    }
                    if (!StringUtils.isBlank(licenseJson)) {
                        maybeSaveTempLicenseFiles(licenseJson);
                    }
                
                    // The module is installed under the last element of the resolved path, not the
                    // raw entry name.
                    moduleManager.installModule(expectedModlFileName , moduleBytes);

                    doSystemRestart = true;
                } catch (IllegalArgumentException e) {
                    throw new IOException("Zip file name vulnerability detected for file '%s'. This file cannot be used."
                        .formatted(zipEntry.getName()));
                }
            }
        } catch (Exception e) {
            getLogger().error("Could not process module zip from master", e);
        }
        
        // toUninstallJson must parse to a JSON array; it is processed whether or not the zip step
        // failed.
        JsonArray toUninstall = (JsonArray) JsonParser.parseString(toUninstallJson);

        for (JsonElement entry : toUninstall.asList()) {
            String moduleId = entry.getAsString();
            getLogger().infof("Uninstalling module '%s' to match master module installation.", moduleId);
            boolean success = moduleManager.uninstallModule(moduleId);
            if(!success) {
                getLogger().errorf("Could not uninstall module '%s' to match master module installation.", moduleId);
            }

            // Any successful uninstall is enough to require a restart.
            doSystemRestart = doSystemRestart || success;
        }
        
        // Enable and disable lists are only logged and applied when at least one of them is
        // non-empty.
        if(!toEnable.isEmpty() || !toDisable.isEmpty()) {
            
            log.infof("Modules that need to be enabled on the backup: %s", toEnable);
            log.infof("Modules that need to be disabled on the backup: %s", toDisable);

            ModuleManagerImpl mgr = (ModuleManagerImpl) context.getModuleManager();

            for(String moduleId : toEnable) {
                boolean success = mgr.enableModule(moduleId);
                if(!success) {
                    getLogger().errorf("Could not enable module '%s' to match master module installation.", moduleId);
                }

                doSystemRestart = doSystemRestart || success;
            }

            for(String moduleId : toDisable) {
                boolean success = mgr.disableModule(moduleId);
                if(!success) {
                    getLogger().errorf("Could not disable module '%s' to match master module installation.", moduleId);
                }
                
                doSystemRestart = doSystemRestart || success;
            }
        }
        
        // No restart happens when every install, uninstall, enable and disable step failed or had
        // nothing to do.
        if (doSystemRestart) {
            log.infoEvent("Master has provided new modules for installation/uninstallation or to be enabled/disabled. " +
            		"Backup must restart now to apply the module changes.");
            IgnitionGateway.get().restart();
        }

    }

    /**
     * Each certificate's Base64 Thumbprint is decoded and hex-converted, then compared by exact
     * string equality with the local fingerprints. For every certificate not found, the whole
     * certificatesJson is written to a new timestamped file in redundant_state.
     * onConnectionEstablished calls ModuleUtil.deleteTempModuleCertsLicenseFile.
     */
    private void maybeSaveTempCertFiles(@NonNull String certificatesJson) {
            JsonArray jsonArray = (JsonArray) JsonParser.parseString(certificatesJson);

            Set<String> localCertFingerprints = IgnitionGateway.get().getModuleManager().getConfiguration().certificateFingerprints();

            jsonArray.forEach(element -> {
                JsonObject json = (JsonObject) element;
                String certFingerprint = HexUtils.convert(Base64.decode(json.get("Thumbprint").getAsString()));
                boolean found = false;
                
                for(String localCertFingerprint: localCertFingerprints) {
                    if(Objects.equals(localCertFingerprint, certFingerprint)) {
                        found = true;
                        break;
                    }
                }
                
                if(!found) {
                    // Module cert not found in local set of certs
                    Path redundantStateFolder = Path.of(context.getSystemManager().getDataDir().getPath(), "redundant_state");

                    // A return inside the lambda skips only the current element; the remaining
                    // certificates are still checked.
                    if (!Files.exists(redundantStateFolder)) {
                        try {
                            Files.createDirectory(redundantStateFolder);
                        } catch (IOException e) {
                            getLogger().error("Cannot create 'redundant_state' folder. Temporary module certs cannot be saved.", e);
                            return;
                        }
                    }

                    Path tempCertsFile = redundantStateFolder.resolve("module_certificates_%d.json".formatted(Instant.now().toEpochMilli()));
                    
                    try {
                        Files.writeString(tempCertsFile, certificatesJson);
                        
                        if (getLogger().isDebugEnabled()) {
                            getLogger().debugf(("Master gateway has sent over module certificates that are not present\n" +
                                    "in this backup gateway. Module certificates are being saved to '%s' and will be\n" +
                                    "accessed when backup gateway restarts.").formatted(tempCertsFile));
                        }
                    } catch (IOException e) {
                        getLogger().error("Could not save master module certificates to file '%s'".formatted(tempCertsFile), e);
                    }
                }
        });
    }

    /**
     * Each license's CRC is read as a Long and looked up in the local license hashes. For every
     * license not found, the whole license JSON is written to a timestamped file in
     * redundant_state, the same way certificates are.
     */
    private void maybeSaveTempLicenseFiles(String moduleLicenseJson) {
        JsonArray jsonArray = (JsonArray) JsonParser.parseString(moduleLicenseJson);

        ModuleConfiguration configuration = IgnitionGateway.get().getModuleManager().getConfiguration();

        jsonArray.forEach(element -> {
            JsonObject json = (JsonObject) element;
            Long crc = json.get("CRC").getAsLong();

            boolean found = configuration.licenseHashes().contains(crc);

            if(!found) {
                // Module license not found in local set of licenses
                Path redundantStateFolder = Path.of(context.getSystemManager().getDataDir().getPath(), "redundant_state");

                // A folder creation failure skips only the current element; the loop continues
                // with the next license.
                if (!Files.exists(redundantStateFolder)) {
                    try {
                        Files.createDirectory(redundantStateFolder);
                    } catch (IOException e) {
                        getLogger().error("Cannot create 'redundant_state' folder. Temporary module certs cannot be saved.", e);
                        return;
                    }
                }

                Path tempModuleLicenseFile = redundantStateFolder.resolve("module_licenses_%d.json".formatted(Instant.now().toEpochMilli()));

                try {
                    Files.writeString(tempModuleLicenseFile, moduleLicenseJson);

                    if (getLogger().isDebugEnabled()) {
                        getLogger().debugf(("Master gateway has sent over module licenses that are not present\n" +
                                "in this backup gateway. Module Licenses are being saved to '%s' and will be\n" +
                                "accessed when backup gateway restarts.").formatted(tempModuleLicenseFile));
                    }
                } catch (IOException e) {
                    getLogger().error("Could not save master module licenses to file '%s'".formatted(tempModuleLicenseFile), e);
                }
            }
        });
    }

    /**
     * Called by backup node to request module list from master node
     */
    protected void requestMasterModules() {
        // Sends this node's module manifest as a JSON string; this method does not handle any
        // reply.
        ModuleManagerImpl moduleManager = (ModuleManagerImpl) context.getModuleManager();
        JsonArray manifestItems = moduleManager.getModuleInfoAsJson();
        getService().requestModules(manifestItems.toString());
    }

    /**
     * Makes one registration attempt per run and decides itself whether to reschedule via
     * scheduleRegister or to stop via cancelRegistration.
     */
    protected class SessionInitializer implements Runnable {

        /**
         * Limit compared with the shared moduleXferAttempted count before module sync is requested
         * again.
         */
        int moduleXferMax = 3;

        @Override
        public void run() {
            boolean retry = true;
            try {
                RegistrationResult result = getService().registerPeerNode(
                        getContext().getGatewayNetworkManager().getServerAddress(), getNodeInfo());

                // Success ends retries and records the master's start time, session id and peer
                // info; the channel becomes CONNECTED only after those are set.
                if (result.getResult().isGood()) {

                    getLogger().infof("Session initialized with id '%s'", result.getSessionId());
                    getLogger().debugf("Session initialization results=%s", result);

                    retry = false;
                    
                    // don't allow a wait time of less than 2 minutes
                    initWaitTime(Math.max(1000 * 60 * 2, getSettings().getStartupJoinWaitTime()));

                    setNegotiatedActivityLevel(result.getRequestedLevel());
                    masterStartTime = result.getMasterStartTime();
                    setSessionId(result.getSessionId());
                    updatePeerInfo(result.getPeerInfo());
                    setChannelState(ChannelState.CONNECTED);
                    
                    // Certificate sync runs asynchronously so this registration thread is not held
                    // up by the round trip to the master.
                    runAsync(BackupStateManager.this::onConnectionEstablished);
                    
                } else {

                    String resultMsg = result.getResult().getDiagnosticMessage();

                    // if we're not already incompatible, set the session id and let the user see some info
                    // about the peer node
                    if (ChannelState.INCOMPATIBLE != getChannelState()) {
                        setSessionId(result.getSessionId());
                        updatePeerInfo(result.getPeerInfo());
                        setNegotiatedActivityLevel(result.getRequestedLevel());
                        setProjectState(ProjectState.Incompatible);
                    }

                    // The counter rises on every refused registration, whatever the reason, so
                    // other refusals also use up module sync attempts.
                    int attempted = moduleXferAttempted.incrementAndGet();

                    // A module mismatch within the limit marks the channel INCOMPATIBLE and
                    // requests the master's modules, while retry stays true; past the limit, the
                    // refusal falls through to the generic branch and keeps retrying without
                    // requesting modules.
                    if ("Incompatible modules".equals(resultMsg) && attempted <= moduleXferMax) {
                        BackupStateManager.this.getLogger().infof("Master and backup are incompatible due to differences " +
                                "between installed modules, will request module sync. Attempt %d of %d.", attempted, moduleXferMax);
                        setChannelState(ChannelState.INCOMPATIBLE);
                        runAsync(BackupStateManager.this::requestMasterModules);

                    } else if ("Incompatible software version".equals(resultMsg)) {
                        // A software version mismatch is treated as permanent, so no retry is
                        // scheduled.
                        setChannelState(ChannelState.INCOMPATIBLE);
                        BackupStateManager.this.getLogger().errorf(
                                "Session initialization attempt returned: %s. Data cannot be synchronized between the master and the backup",
                                resultMsg);
                        retry = false;

                    }  else if ("Incompatible platform editions".equals(resultMsg)) {
                        // An edition mismatch is also permanent and additionally sets the project
                        // state to Edition_Incompatible.
                        setChannelState(ChannelState.INCOMPATIBLE);
                        setProjectState(ProjectState.Edition_Incompatible);
                        BackupStateManager.this.getLogger().errorf(
                            "Session initialization attempt returned: %s. Platform editions between master and backup are incompatible",
                            resultMsg);
                        retry = false;

                    } else {

                        BackupStateManager.this.getLogger().warnf(
                                "Session initialization attempt returned: %s. Will retry.", result.getResult());
                    }
                }
            } catch (Exception e) {
                // Any exception leaves retry true, so another attempt is scheduled after RETRY_MS.
                getLogger().error("Unexpected error initializing redundancy session. Will try again in 1 minute.", e);
            }

            if (retry) {
                getLogger().trace("Scheduling init retry.");
                scheduleRegister(RETRY_MS);
            } else {
                cancelRegistration();
            }
        }
    }

    @Override
    protected void onConnectionEstablished() {
        super.onConnectionEstablished();
        getLogger().info("Connection established - requesting peer certificate sync");
        // We don't specify a type so we do the sync for both
        doRequestSyncCertificates(null);
        // Runs after the full certificate sync has returned from the master.
        ModuleUtil.deleteTempModuleCertsLicenseFile();
    }

    @Override
    public void requestSyncCertificates(@Nullable TrustListManagerType type) {
        // The call to the master has to be initiated & controlled from the backup side
        doRequestSyncCertificates(type);
    }

    /**
     * Round trip: collects digest snapshots, sends them to the master, and pushes the returned
     * diffs into the local trust list managers.
     */
    private void doRequestSyncCertificates(@Nullable TrustListManagerType type) {
        GatewayNetworkTrustListManagerDigestSnapshots digestSnapshots = getGatewayNetworkTrustListManagerDigestSnapshots(type);
        GatewayNetworkTrustListManagerDiffs diffs = getService().requestSyncCertificates(digestSnapshots);
        getLogger().info("Syncing certificates from diffs returned from peer");
        applyGatewayNetworkTrustListManagerDiffs(diffs);
    }

    /**
     * A null type snapshots both the client and server managers; a specific type fills only its
     * own side and leaves the other null. orElseThrow throws when a default manager is absent.
     */
    private GatewayNetworkTrustListManagerDigestSnapshots getGatewayNetworkTrustListManagerDigestSnapshots(@Nullable TrustListManagerType type) {
        GatewayNetworkTrustListManager.DigestSnapshot clientDigestSnapshot = null;
        if (type == null || TrustListManagerType.CLIENT.equals(type)) {
            clientDigestSnapshot = GatewayNetworkTrustListManager
                    .getClientDefault()
                    .orElseThrow()
                    .snapshot()
                    .digests();
        }

        GatewayNetworkTrustListManager.DigestSnapshot serverDigestSnapshot = null;
        if (type == null || TrustListManagerType.SERVER.equals(type)) {
            serverDigestSnapshot = GatewayNetworkTrustListManager
                    .getServerDefault()
                    .orElseThrow()
                    .snapshot()
                    .digests();
        }

        return new GatewayNetworkTrustListManagerDigestSnapshots(clientDigestSnapshot, serverDigestSnapshot);
    }

    /**
     * Only the diffs the master actually returned are pushed; an absent side leaves that manager
     * untouched.
     */
    private void applyGatewayNetworkTrustListManagerDiffs(GatewayNetworkTrustListManagerDiffs diffs) {
        diffs.getClientDiff().ifPresent(clientDiff -> GatewayNetworkTrustListManager
                .getClientDefault()
                .orElseThrow()
                .push(clientDiff));

        diffs.getServerDiff().ifPresent(serverDiff -> GatewayNetworkTrustListManager
                .getServerDefault()
                .orElseThrow()
                .push(serverDiff));
    }

    /**
     * Registered with the gateway network manager in start, so the master can ask this node to
     * rebuild its connection.
     */
    @IntentInfo(description = "Resets the Gateway Network connection on the backup after a major change has occurred " +
            "on the master")
    private class ResetConnectionIntent implements Intent<Void, Void> {
        public String getName() {
            return RESET_INTENT_NAME;
        }

        /**
         * Returns false for a permanently registered intent; stop removes it by RESET_INTENT_NAME.
         */
        public boolean isTemporaryIntent() {
            return false;
        }

        public String getDisplayName() {
            return RESET_INTENT_NAME;
        }

        /**
         * The payload is ignored; the connection is rebuilt on the calling thread and null is
         * returned.
         */
        @Override
        public Void receive(ServerId sourceServerAddr, Void data) throws Exception {
            BackupStateManager.this.log.info("Master has requested a reset of the gateway network connection due to a major settings change.");
            restartConnection();
            return null;
        }
    }
}
