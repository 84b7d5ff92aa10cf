/*
 * Runs the backup side of a redundant gateway pair. It opens a gateway network connection to the
 * master and registers a session through a scheduled task that retries until it succeeds. From the
 * channel state, the level the master negotiated and the join wait, it works out this node's
 * activity, project and history levels. A successful registration stores the negotiated level,
 * master start time, session id and peer info that updateCurrentState reads later. An
 * "Incompatible modules" result makes it send module manifests to the master, and modules then
 * arrive through deliverModules. The master can also push a full backup, ask for a new activity
 * level under the current session, or reset the connection through a registered intent.
 */
package com.garvozo.ignition.gateway.redundancy.state;

import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.redundancy.channels.ChannelMessageDispatcher;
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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Handles redundancy statemanager tasks for the backup node.
 */
@SuppressWarnings("FieldCanBeLocal")
public class BackupStateManager extends AbstractStateManager {

    /**
     * Name under which the reset intent is registered in start and unregistered in stop; the
     * intent also reports it as both its name and its display name.
     */
    public static final String RESET_INTENT_NAME = "ResetGanConnection";

    private static final int UPDATE_CHECK_RETRY_WAIT = 300000;
    private static final int PING_STATE = 1;

    /**
     * The current connection to the master. It is null before start, after stop and briefly inside
     * restartConnection, and updateCurrentState treats null as "not running yet".
     */
    RedundancyGanConnection backupConnection = null;
    ChannelMessageDispatcher messageDispatcher;
    private long masterStartTime = 0L;
    /**
     * Counts module-sync requests against the limit of 3 in SessionInitializer. It starts at 1, so
     * before the first destroySession only the values 2 and 3 pass the check. After destroySession
     * resets it to 0, the values 1, 2 and 3 all pass, which gives three requests.
     */
    private AtomicInteger moduleXferAttempted = new AtomicInteger(1);
    long nextVersionCheckTime = 0;
    /**
     * Written and read only inside synchronized blocks on this instance, through the setter and
     * getter below.
     */
    protected ActivityLevel negotiatedLevel = ActivityLevel.Undecided;

    /**
     * Default constructor.
     *
     * @param context  current context
     * @param syncMgr  configuration/update synchronization manager
     * @param settings settings to use to configure this state manager and channels
     */
    public BackupStateManager(GatewayContext context,
                              SynchronizationManager syncMgr,
                              RedundancySettings settings) {
        super(context, syncMgr, settings);
        // Only CONNECTED_SYNCHED counts as Good; every other synchronization state marks projects
        // OutOfDate.
        syncMgr.setStateListener(state ->
                setProjectState(
                        state == SynchronizationManager.ManagerState.CONNECTED_SYNCHED ?
                                ProjectState.Good :
                                ProjectState.OutOfDate
                )
        );
    }

    @Override
    protected String getLoggerName() {
        return super.getLoggerName() + ".BackupStateManager";
    }

    @Override
    protected NodeRole getRole() {
        return NodeRole.Backup;
    }

    @Override
    public PeerStatus getPeerConnectionStatus() {
        // The peer counts as connected only when the channel state is exactly CONNECTED; the last
        // activity timestamp is wrapped in a Date.
        PeerStatus status = new PeerStatus(ChannelState.CONNECTED ==
                this.getChannelState(), new Date(
                this.getLastActivity()), this.getPeerInfo());
        return status;
    }

    @Override
    public void requestPeerActivityLevel(ActivityLevel level) {
        try {
            // The request carries the current session id. Without an established connection it is
            // only logged, and a failure while sending is caught and logged.
            if (isConnectionEstablished()) {
                getService().requestActivityLevel(getSessionId(), level);
                getLogger().debugf("Requested that the master become '%s'", level);
            } else {
                getLogger().warnf("Cannot request that the master become '%s', connection is not established.", level);
            }
        } catch (Exception e) {
            log.error("Could not dispatch node responsibility request to master",
                    e);
        }
    }

    public void setChannelMessageDispatcher(ChannelMessageDispatcher dispatcher) {
        this.messageDispatcher = dispatcher;
    }

    /**
     * Synchronize access to the internal, controlled activity level. This is negotiated with the master on each initialization, and is manually requested when
     * applicable.
     *
     * @param level
     */
    protected void setNegotiatedActivityLevel(ActivityLevel level) {
        // The message is logged before the lock is taken; the lock only guards the assignment.
        getLogger().info(String.format("Negotiated activity level has changed. The master node has asked this node to become '%s'",
                level == ActivityLevel.Active ? "active" : "not active"));
        synchronized (this) {
            negotiatedLevel = level;
        }
    }

    protected ActivityLevel getNegotiatedActivityLevel() {
        synchronized (this) {
            return negotiatedLevel;
        }
    }

    @Override
    protected void updateCurrentState(RedundancyState state) {
        // Before any connection exists, report the standby level and Unknown projects without
        // looking at negotiation.
        if (backupConnection == null) {
            state.setActivityLevel(getSettings().getStandbyActivityLevel());
            state.setProjState(ProjectState.Unknown);
            return;
        }
        state.setProjState(this.getProjectState());
        ChannelState channelState = this.getChannelState();
        // channelDown comes from isConnectionEstablished, not from channelState, so it can
        // disagree with the UNSURE check below.
        boolean channelDown = !this.isConnectionEstablished();
        ActivityLevel negotiatedLevel = getNegotiatedActivityLevel();
        ActivityLevel existingLevel = getCurrentState().getActivityLevel();
        NodeInfo peerInfo = this.getPeerInfo();

        getLogger().debug(String.format("Calculating activity. Existing level: %s, Channel state: %s, negotiated level: %s, project state: %s, join-wait expired: %s",
                existingLevel, channelState, negotiatedLevel, state.getProjState(), this.hasJoinWaitExpired()));


        // Base decision: active when the master cannot be reached, or when the master asked for
        // Active and projects are not Incompatible. For example, with the channel up, negotiated
        // Active and projects Incompatible, the result is false.
        boolean active = channelDown ||
                ((state.getProjState() != ProjectState.Incompatible) &&
                        (negotiatedLevel == ActivityLevel.Active));

        // Stay active during the join wait while the master syncs, unless the peer is already active
        if (existingLevel == ActivityLevel.Active &&
                negotiatedLevel == ActivityLevel.Cold &&
                !hasJoinWaitExpired() &&
                (peerInfo == null || peerInfo.getActivityLevel() != ActivityLevel.Active)) {
            // Cold here means the master asked this node to stand down; the override lasts only
            // until the join wait expires.
            active = true;
            getLogger().debug("Waiting for master to sync, staying active.");
        }

        if ((channelState == ChannelState.UNSURE) &&
                (existingLevel == ActivityLevel.Active)) {
            // An UNSURE channel never demotes a node that is already active.
            active = true;
        }

        // if previously inactive and not active, and within grace wait period still
        if ((existingLevel != ActivityLevel.Active) &&
                (channelDown &&
                        !this.hasJoinWaitExpired())) {
            getLogger().trace("Node activity level will remain undecided- waiting for initial connection timeout.");
            // Example: a freshly started node has existing level Undecided, its channel is down
            // and the join wait is still running, so it stays Undecided even though active is
            // true. Once the wait expires with the channel still down, it becomes Active.
            state.setActivityLevel(ActivityLevel.Undecided);
        } else {
            // When not active, the configured standby level is used rather than a fixed level.
            state.setActivityLevel(
                    active ? ActivityLevel.Active : getSettings().getStandbyActivityLevel());
        }
        // History follows the negotiated level, not the computed one. A node that is active only
        // because the channel is down still uses the backup history level from settings.
        state.setHistoryLevel(negotiatedLevel == ActivityLevel.Active ? HistoryLevel.Full : getSettings().getBackupHistoryLevel());
    }

    @Override
    public void updateSettings(RedundancySettings settings) {
        super.updateSettings(settings);
        // A settings change always rebuilds the connection and then recomputes state.
        restartConnection();
        refreshState(false);
    }

    @Override
    public Long getMasterStartTime() {
        return this.masterStartTime;
    }

    @Override
    public void start() {
        super.start();
        // Local node info is published before the connection is built, so registration can send
        // it.
        this.updateThisNodeInfo(this.generateLocalNodeInfo());
        // this is literally here so that we get the backup connection
        // spun up and ready to go
        this.updateSettings(getSettings());

        // Lets the master trigger restartConnection remotely through ResetConnectionIntent.
        context.getGatewayAreaNetworkManager().registerIntent(new ResetConnectionIntent());
    }

    @Override
    public void stop() {
        super.stop();
        if (backupConnection != null) {
            backupConnection.shutdown();
            backupConnection = null;
        }

        context.getGatewayAreaNetworkManager().unregisterIntent(RESET_INTENT_NAME);
    }

    protected void restartConnection() {
        // The old connection is shut down before a new one is created, so the manager never holds
        // two at once.
        if (backupConnection != null) {
            backupConnection.shutdown();
            backupConnection = null;
        }
        try {
            LoggerEx connLogger = LoggerEx.newBuilder()
                    .eventSystem("redundancy")
                    .build(getLoggerName() + ".Connection");

            // Anonymous subclass that forwards master id changes to the peer address and
            // intercepts Shutdown events from the peer.
            backupConnection = new RedundancyGanConnection(this.getContext(), connLogger) {
                @Override
                protected void onMasterIdChanged(ServerId id) {
                    BackupStateManager.this.setPeerAddress(id);
                }

                @Override
                public void connectionChanged(ConnectionEvent event) {
                    if (ConnectionEvent.ConnectStatus.Shutdown == event.getNewStatus()) {
                        BackupStateManager.this.getLogger().warn("Peer has shut down the gateway network connection. " +
                                "It will be reinitialized now.");
                        // reinitialize the connection after a 10 second delay
                        BackupStateManager.this.context.getExecutionManager().executeOnce(
                                (Runnable) () -> {
                                    try {
                                        // If restartConnection has replaced this connection in the
                                        // meantime, the stale instance does nothing.
                                        if (BackupStateManager.this.backupConnection != this) {
                                            return;
                                        }
                                        shutdown();
                                        // Re-initializes with the settings current when the task
                                        // runs, not those from when the event arrived.
                                        this.initialize(BackupStateManager.this.settings);
                                    } catch (Exception e) {
                                        BackupStateManager.this.getLogger().error("Could not initialize the " +
                                                "gateway network connection", e);
                                    }
                                }, 10000L);
                    } else {
                        // All statuses other than Shutdown are handled by the base connection.
                        super.connectionChanged(event);
                    }
                }
            };
            backupConnection.initialize(settings);
            log.info("Connection to master node initialized.");

        } catch (Exception e) {
            log.error("Error creating redundancy connection. Check settings.", e);
            // Failures while building or initializing the connection mark the channel ERRORED
            // instead of propagating.
            setChannelState(ChannelState.ERRORED);
        }
    }

    @Override
    public List<HttpURL> getMasterHttpAddress() {
        NodeInfo master = this.getPeerInfo();
        // Returns null while peer info is unknown, for example before registration succeeds.
        return master == null ? null : master.getHttpAddresses();
    }

    @Override
    public QualityCode requestActivityLevel(final UUID session, final ActivityLevel level) {
        getLogger().debugf("Received activity level request to transition to '%s'", level);
        // Only requests carrying the current non-null session id are accepted. A request from an
        // older session, or one made while scheduleRegister has cleared the id, gets
        // Bad_Unauthorized and leaves the negotiated level unchanged.
        if (session != null && Objects.equals(getSessionId(), session)) {
            setNegotiatedActivityLevel(level);
            this.refreshState(false);
            return QualityCode.Good;
        }
        return QualityCode.Bad_Unauthorized;
    }

    /**
     * Handle delivery of a full gwbk file.
     */
    @Override
    public void streamGwbk(String localGwbkPath, RestoreInfo msg) throws Exception {
        // The millisecond timestamp gives each restore its own file name in the data directory.
        String targetFileName = String.format("__state_restore_%s.gwbk", System.currentTimeMillis());
        File targetFile = GatewayUtils.getSubFile(this.getContext().getSystemManager().getDataDir(), targetFileName);
        getLogger().info(String.format("System restore was successfully downloaded to '%s'. Will move to '%s'.",
                localGwbkPath, targetFile.toString()));
        try {
            // The move replaces any existing file. A failure is rethrown with both paths, and the
            // gateway is then not restarted.
            Files.move(Path.of(localGwbkPath), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new Exception(String.format("Unable to transfer file from '%s' to '%s'. ", localGwbkPath, targetFile), e);
        }
        getLogger().infoEvent("System restore successfully copied to final destination. System will now restart.");

        // The restart happens only after the file is in its final place.
        IgnitionGateway.get().restart();
    }

    // This is the future for the current retry attempt.
    private ScheduledFuture connectFuture = null;
    /**
     * Delay in milliseconds before a failed or errored registration is tried again.
     */
    private static final long RETRY_MS = 60000;

    @Override
    protected void initializeSession() {
        super.initializeSession();
        // the initial connect is scheduled rather than run inline
        getLogger().debug("Scheduling session initialization...");
        // The first attempt runs after 10 ms on the execution manager.
        scheduleRegister(10);
    }

    @Override
    protected void destroySession() {
        getLogger().debug("Destroying backup session");
        // A pending attempt is cancelled first, so no registration runs against a destroyed
        // session.
        cancelRegistration();
        // Resetting the counter to 0 gives the next session three module-sync requests.
        this.moduleXferAttempted.set(0);
        super.destroySession();
    }

    protected void scheduleRegister(long timeMS) {
        // Cancelling first keeps at most one scheduled initializer. Clearing the session id makes
        // requestActivityLevel reject requests until a new registration succeeds.
        cancelRegistration();
        setSessionId(null);
        SessionInitializer initializer = new SessionInitializer();
        connectFuture = getContext().getExecutionManager().executeOnce(initializer, timeMS, TimeUnit.MILLISECONDS);
    }

    protected synchronized void cancelRegistration() {
        if (connectFuture != null) {
            // Passing true may interrupt an attempt that is already running.
            connectFuture.cancel(true);
            connectFuture = null;
        }
    }

    @Override
    public void deliverModules(String zipFilePath, String toUninstallJson) {
        // The zip is closed by try-with-resources. A failure on any entry stops the remaining
        // installs and also skips every uninstall.
        try (ZipFile zipFile = new ZipFile(new File(zipFilePath))) {
            Enumeration entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry theFile = (ZipEntry) entries.nextElement();
                // Each entry's name is used as the module file name for installation.
                byte[] moduleBytes = GatewayUtils.unzipFile(zipFile, theFile.getName());
                getLogger().debugf("Installing module '%s' to match master module installation", theFile.getName());
                ModuleManagerImpl moduleManager = (ModuleManagerImpl) context.getModuleManager();
                moduleManager.installOnRedundantBackup(theFile.getName(), moduleBytes);
            }

            // Uninstall the modules that need to be uninstalled.
            JsonParser parser = new JsonParser();
            // Expects a JSON array of module id strings. Anything else fails the cast and lands in
            // the outer catch.
            JsonArray toUninstall = (JsonArray) parser.parse(toUninstallJson);

            toUninstall
                    .forEach(entry -> {
                        String moduleId = entry.getAsString();

                        try {
                            getLogger().debugf("Uninstalling module '%s' to match master module installation", moduleId);
                            ModuleManagerImpl uninstallModuleManager = (ModuleManagerImpl) context.getModuleManager();
                            uninstallModuleManager.uninstallOnRedundantBackup(moduleId);
                        } catch(Exception e) {
                            // A failed uninstall is logged and the remaining ids are still
                            // processed.
                            getLogger().errorf("Could not uninstall module '%s'", new String[]{moduleId}, e);
                        }
                    });
        } catch (Exception e) {
            getLogger().error("Could not process module zip from master", e);
        }
    }

    protected void requestMasterModules() {
        // Builds a manifest such as [{"id":...,"name":...,"crc":...}] with one object per
        // installed module. It is sent through the service, and this method does not wait for a
        // reply.
        JsonArray manifestItems = new JsonArray();
        List<GatewayModule> modules = context.getModuleManager().getModules();
        for (GatewayModule gwModule : modules) {
            ModuleInfo info = gwModule.getInfo();
            JsonObject moduleJson = new JsonObject();
            moduleJson.addProperty("id", info.getId());
            moduleJson.addProperty("name", info.getName());
            moduleJson.addProperty("crc", info.getCrc());
            manifestItems.add(moduleJson);
        }
        String manifest = manifestItems.toString();
        getService().requestModules(manifest);
    }

    /**
     * Deferrable registration method. Attempts to register with the master. If it receives an 'incompatible modules'
     * response, requests a module sync from the master. Until registration succeeds, retries at 'RETRY_MS' intervals.
     */
    protected class SessionInitializer implements Runnable {
        boolean receivedSessionId = false;
        /**
         * Limit checked against moduleXferAttempted after it is incremented.
         */
        int moduleXferMax = 3;

        public SessionInitializer() {

        }

        @Override
        public void run() {
            // Stays true unless registration returns a good result, so both bad results and
            // exceptions reschedule.
            boolean retry = true;
            try {
                RegistrationResult result = getService().registerPeerNode(
                        context.getGatewayAreaNetworkManager().getServerAddress(),
                        getNodeInfo());

                if (result.getResult().isGood()) {
                    getLogger().infof("Session initialized with id '%s'", result.getSessionId());
                    getLogger().debugf("Session initialization results=%s", result);
                    retry = false;

                    // The join wait is at least 120000 ms. A 30000 ms setting becomes 120000,
                    // while 300000 stays 300000.
                    initWaitTime(Math.max(120000, getSettings().getStartupJoinWaitTime()));
                    setNegotiatedActivityLevel(result.getRequestedLevel());
                    masterStartTime = result.getMasterStartTime();
                    // The negotiated level, master start time, session id and peer info are all
                    // stored before the channel is marked CONNECTED.
                    setSessionId(result.getSessionId());
                    updatePeerInfo(result.getPeerInfo());
                    setChannelState(ChannelState.CONNECTED);

                    // Connection follow-up runs asynchronously so this registration task can
                    // finish.
                    runAsync(BackupStateManager.this::onConnectionEstablished);
                } else {
                    // Every failed result increments the counter, not only module incompatibility,
                    // so earlier failures of other kinds use up sync attempts.
                    int attempted = moduleXferAttempted.incrementAndGet();
                    // Module sync is triggered only by this exact diagnostic text while the count
                    // is within the limit.
                    if (result.getResult().getDiagnosticMessage().equals("Incompatible modules")
                            && attempted <= moduleXferMax) {

                        getLogger().infof("Master and backup are incompatible due to differences between installed modules, " +
                                "will request module sync. Attempt %d of %d.", attempted, moduleXferMax);

                        runAsync(BackupStateManager.this::requestMasterModules);

                    } else {
                        getLogger().warnf("Session initialization attempt returned: %s. Will retry.", result.getResult());
                    }
                    // Any failed registration marks the channel INCOMPATIBLE, whatever the reason.
                    setChannelState(ChannelState.INCOMPATIBLE);
                }
            } catch (Exception e) {
                getLogger().error("Unexpected error initializing redundancy session. Will try again in 1 minute.", e);
            }

            if (retry) {
                getLogger().trace("Scheduling init retry.");
                // Schedules a fresh initializer after 60000 ms, and scheduleRegister clears the
                // session id again.
                scheduleRegister(RETRY_MS);
            } else {
                // On success the stored future is cleared, so cancelRegistration has nothing left
                // to cancel.
                cancelRegistration();
            }
        }
    }

    @IntentInfo(description = "Resets the Gateway Network connection on the backup after a major change has occurred on the master")
    private class ResetConnectionIntent
            implements Intent<Void, Void> {

        public String getName() {
            return RESET_INTENT_NAME;
        }

        /**
         * Returning false registers the intent permanently; stop removes it by name.
         */
        public boolean isTemporaryIntent() {
            return false;
        }

        public String getDisplayName() {
            return RESET_INTENT_NAME;
        }

        @Override
        public Void receive(ServerId sourceServerAddr, Void data) throws Exception {
            log.info("Master has requested a reset of the gateway network connection due to a major settings change.");
            // Only the connection is rebuilt here; the session and negotiated level are left as
            // they are.
            restartConnection();
            return null;
        }
    };

}
