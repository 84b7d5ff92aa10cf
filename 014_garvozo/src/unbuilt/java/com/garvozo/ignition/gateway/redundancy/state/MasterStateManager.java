/*
 * Decides the master gateway's redundancy activity level and handles the backup's registration and
 * requests. Registration checks version and module-hash compatibility. If those pass, it opens a
 * new session, marks the channel connected and starts a full sync, pulling runtime data from the
 * backup when only the backup was active. updateCurrentState picks Active, Undecided or the
 * standby level from the connection, manualFailoverLevel, the peer's level, the acting recovery
 * mode, the project state and a request deadline. requestPeerActivityLevel and
 * requestActivityLevel write manualFailoverLevel and that deadline, updateCurrentState reads them,
 * and destroySession clears them. requestModules compares local modules with the backup's manifest
 * and delivers a zip of differing modules plus a list of ids to remove.
 */
package com.garvozo.ignition.gateway.redundancy.state;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RegistrationResult;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ChannelState;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RecoveryMode;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.metro.api.ServerId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MasterStateManager extends AbstractStateManager {
    /**
     * Milliseconds added to the current time to form the deadline in peerStateRequestTimeout, so a
     * request gives a 30-second window.
     */
    private static int PEER_STATE_REQUEST_TIMEOUT = 30000;

    private RecoveryMode recoveryMode = RecoveryMode.Manual;

    /**
     * Mode that updateCurrentState actually uses. requestPeerActivityLevel(Active) switches it to
     * Manual so an active backup is not overridden, and any other request restores the configured
     * mode.
     */
    private RecoveryMode actingRecoveryMode = RecoveryMode.Manual;

    /**
     * One-shot level override, where null means none. Active is cleared by updateCurrentState once
     * seen while connected. Any other value keeps forcing that level until a new request or
     * destroySession replaces it.
     */
    private ActivityLevel manualFailoverLevel;

    /**
     * Epoch-millisecond deadline, with 0 meaning no request pending. While it lies in the future,
     * updateCurrentState may choose the standby level and registration stops forcing the backup
     * cold.
     */
    private long peerStateRequestTimeout;

    public MasterStateManager(GatewayContext context,
                              SynchronizationManager syncMgr,
                              RedundancySettings settings) {
        super(context, syncMgr, settings);
        this.peerStateRequestTimeout = 0;
        this.manualFailoverLevel = null;
        this.recoveryMode = settings.getMasterRecoveryMode();
        this.actingRecoveryMode = recoveryMode;

        // Marking the project Good once the sync manager reports CONNECTED_SYNCHED ends the
        // Undecided wait in updateCurrentState's automatic branch.
        this.syncMgr.setStateListener(ms -> {
            if (SynchronizationManager.ManagerState.CONNECTED_SYNCHED == ms) {
                setProjectState(ProjectState.Good);
            }
        });
    }

    @Override
    protected String getLoggerName() {
        return super.getLoggerName() + ".MasterStateManager";
    }

    @Override
    protected NodeRole getRole() {
        return NodeRole.Master;
    }

    public synchronized RecoveryMode getRecoveryMode() {
        return recoveryMode;
    }

    protected synchronized void setRecoveryMode(RecoveryMode mode) {
        // Only a real change into Automatic asks the backup to go Cold. For example, Manual to
        // Automatic sends the request, while Automatic to Automatic or Automatic to Manual does
        // not.
        boolean mustRequest = (recoveryMode != mode) && mode == RecoveryMode.Automatic;
        this.recoveryMode = mode;
        this.actingRecoveryMode = mode;
        if (mustRequest) {
            requestPeerActivityLevel(ActivityLevel.Cold);
        }
    }

    @Override
    public PeerStatus getPeerConnectionStatus() {
        return new PeerStatus(getChannelState() == ChannelState.CONNECTED,
            new Date(getLastActivity()), getPeerInfo());
    }

    @Override
    public void requestPeerActivityLevel(ActivityLevel level) {
        // Asking the backup to become Active sets this node's override to the standby level, so
        // the next update steps the master down, and opens the deadline window.
        if (level == ActivityLevel.Active) {
            actingRecoveryMode = RecoveryMode.Manual;
            peerStateRequestTimeout = System.currentTimeMillis() + PEER_STATE_REQUEST_TIMEOUT;
            manualFailoverLevel = getSettings().getStandbyActivityLevel();
        } else {
            // Any other level sets an Active override, which the next connected update consumes so
            // the master stays active.
            manualFailoverLevel = ActivityLevel.Active;
            actingRecoveryMode = recoveryMode;
        }
        try {
            getLogger().debugf("Sending activity level request to peer -> %s", level);
            // A good reply refreshes state and clears the deadline at once. A non-good reply
            // leaves the deadline running until it expires, and an exception clears it
            // immediately.
            if (getService().requestActivityLevel(getSessionId(), level).isGood()) {
                refreshState(false);
                peerStateRequestTimeout = 0;
            }
        } catch (Exception e) {
            getLogger().error("Could not dispatch node responsibility request to backup", e);
            peerStateRequestTimeout = 0;
        }
    }

    @Override
    public Long getMasterStartTime() {
        return getActiveStartTime();
    }

    @Override
    public void updateSettings(RedundancySettings settings) {
        super.updateSettings(settings);
        setRecoveryMode(settings.getMasterRecoveryMode());
    }

    @Override
    protected void updateCurrentState(RedundancyState state) {
        // Master is a lot simpler than the Backup here, since it's decision matrix is a lot simpler.
        //
        // In Automatic mode, the master will always remain Active unless the Project State is bad.
        // In Manual mode, the master will remain active IF the Backup is currently in a cold state.
        // If the backup is active, the Recovery Settings determine what to set the activity level to.

        ActivityLevel level = ActivityLevel.Active;
        // Undecided stands in for the previous level before any state exists.
        ActivityLevel currentLevel = getCurrentState() != null ? getCurrentState().getActivityLevel() : ActivityLevel.Undecided;
        if (!isConnectionEstablished()) {
            // ok there is no connection. We only want to stay active if we were previously active before shutting
            // down (and that information is stored in the RedundancyState).
            if (!hasJoinWaitExpired() && (getCurrentState() == null || getCurrentState().getActivityLevel() != ActivityLevel.Active)) {
                level = ActivityLevel.Undecided;
                getLogger().trace("Waiting for initial connection timeout- will stay undecided until timeout expires.");
            }

        } else {
            NodeInfo peer = getPeerInfo();

            // The branches are checked in order and the first match wins: a pending Active
            // override, then any other override, then an active backup under non-automatic acting
            // mode, then waiting for sync in automatic mode, then an open request deadline,
            // otherwise Active.
            if (ActivityLevel.Active == manualFailoverLevel) {
                getLogger().tracef("Taking over activity from backup due to request to assume responsibility...");
                manualFailoverLevel = null;
            }

            else if (manualFailoverLevel != null) {
                // This override is not cleared here, so the master keeps this level on every
                // update until something replaces it.
                level = manualFailoverLevel;
                getLogger().tracef("Backup has requested responsibility, the master will now become '%s'", level);
            }

            else if (peer != null &&
                     peer.getActivityLevel() == ActivityLevel.Active &&
                     actingRecoveryMode != RecoveryMode.Automatic &&
                     currentLevel != ActivityLevel.Active) {

                // The backup was somehow active, but the recovery mode does not allow it to take over
                level = getSettings().getStandbyActivityLevel();
                getLogger().tracef("Backup is active and recovery mode is 'manual', setting level to '%s'", level);
            }

            else if (currentLevel != ActivityLevel.Active &&
                     actingRecoveryMode == RecoveryMode.Automatic &&
                     getProjectState() != ProjectState.Good &&
                     !hasJoinWaitExpired()) {
                // remain undecided until the backup is good to go.
                getLogger().tracef("Waiting for synchronization to occur...");
                // This wait applies only while the join wait is still running; after it expires
                // the master falls through to Active even without a good sync.
                level = ActivityLevel.Undecided;
            }

            else if (peerStateRequestTimeout > System.currentTimeMillis()) {
                // Likely a manual failover request.
                level = getSettings().getStandbyActivityLevel();
                // Reached when a request is still inside its 30-second window but no override
                // applied, for example after a non-good reply.
                getLogger().tracef("Manual failover requested, setting level to standby activity level.");
            } else {
                // catch-all... the master is good, let it go!
                getLogger().tracef("Master was already active, and will continue to remain active.");
            }
        }

        // The current project state is stored alongside the chosen level in the same state object.
        state.setProjState(getProjectState());
        state.setActivityLevel(level);
    }

    @Override
    public List<HttpURL> getMasterHttpAddress() {
        return getThisNodeInfo().getHttpAddresses();
    }


    /**
     * Versions match when either side is a development build or the build numbers are equal. For
     * example, builds 100 and 100 pass, while 100 and 101 fail unless one is dev.
     */
    protected boolean areVersionsCompatible(Version master, Version backup) {
        boolean allowDev = true;
        // master is DEV or backup is DEV
        return (allowDev && (master.isDev() || backup.isDev())) || (master.getBuildNumber() == backup.getBuildNumber());
    }


    @Override
    public RegistrationResult registerPeerNode(ServerId id, NodeInfo info) {
        getLogger().infof("Registering redundancy session from '%s', peer state=%s", id, info);
        NodeInfo ourInfo = getNodeInfo();
        Version master = ourInfo.getVersion();
        Version backup = info.getVersion();
        ActivityLevel requestedLevel = info.getActivityLevel();

        boolean thisActive = ourInfo.getActivityLevel() == ActivityLevel.Active;
        boolean theyActive = info.getActivityLevel() == ActivityLevel.Active;
        boolean pullFromBackup = false;

        // A missing backup version is treated as incompatible. No session is created and the
        // project state becomes Incompatible.
        if (backup == null || !areVersionsCompatible(master, backup)) {
            getLogger().info(String.format("The backup node's platform version '%s' is incompatible with the " +
                            "master's version '%s'",
                    master, backup));
            setProjectState(ProjectState.Incompatible);
            return new RegistrationResult(QualityCode.Bad_Unsupported.derive("Incompatible software version"));

        } else {

            // A zero hash on either side skips the module comparison. A mismatch records the peer
            // address but returns without creating a session.
            long masterModuleHash = context.getModuleManager().getVersionHash(1).getHash();
            if (masterModuleHash != 0 &&
                    info.getModuleHash() != 0 &&
                    masterModuleHash != info.getModuleHash()) {
                getLogger().info("Master and backup are incompatible due to differences between installed modules");
                setProjectState(ProjectState.Modules_Incompatible);
                setPeerAddress(id);
                return new RegistrationResult(QualityCode.Bad_Unsupported.derive("Incompatible modules"));
            }

            // The join wait is at least 120000 ms. For example, a setting of 60000 gives 120000,
            // and 300000 stays 300000.
            initWaitTime(Math.max(120000, getSettings().getStartupJoinWaitTime()));

            // The backup is told to be Cold in Automatic mode, or when this node is active and no
            // request deadline is pending. Otherwise the backup is asked to keep the level it
            // reported.
            if ((thisActive && peerStateRequestTimeout < System.currentTimeMillis()) ||
                    (getRecoveryMode() == RecoveryMode.Automatic)) {
                requestedLevel = ActivityLevel.Cold;
            }

            // the backup has been running, but we have not been
            if (theyActive && !thisActive) {
                // Only an active backup paired with a non-active master triggers a pull, which
                // marks the project OutOfDate until the sync listener sets it Good.
                getLogger().debug("Backup has been active, will pull runtime data.");
                pullFromBackup = true;
                setProjectState(ProjectState.OutOfDate);
            } else {
                setProjectState(ProjectState.Good);
            }

            getLogger().debugf("Will request that the backup node become '%s'. Current level: %s",
                    requestedLevel, info.getActivityLevel());

            // Each successful registration gets a fresh random session id, set before
            // onConnectionEstablished and the sync that may use it.
            setSessionId(UUID.randomUUID());
            setPeerAddress(id);
            updatePeerInfo(info);
            setChannelState(ChannelState.CONNECTED);

            onConnectionEstablished();

            // Trigger a sync...
            getSynchronizationManager().executeFullSync(pullFromBackup);


            return new RegistrationResult(getSessionId(), getNodeInfo(),
                    requestedLevel, getMasterStartTime());
        }
    }

    @Override
    public QualityCode requestActivityLevel(UUID session, ActivityLevel level) {
        // Only the current session is honoured; a null or stale session id gets Bad_Unauthorized.
        if (session != null && Objects.equals(session, getSessionId())) {
            // The level names what the master should become. Active stays Active and anything else
            // maps to the configured standby level, while the backup is then asked for the
            // opposite: Cold if the master goes Active, Active otherwise.
            ActivityLevel newMasterLevel =
                    level == ActivityLevel.Active ? ActivityLevel.Active : getSettings().getStandbyActivityLevel();
            getLogger().debugf("Backup node has requested that we become '%s'. Will initiate a transfer of " +
                                       "backup node to the opposite state.",
                               newMasterLevel);
            manualFailoverLevel = newMasterLevel;
            refreshState(false);
            // The reverse request goes to the backup asynchronously, so this call returns Good
            // without waiting, and failures are only logged.
            runAsync(() -> {
                try {
                    getService().requestActivityLevel(getSessionId(),
                                                      level == ActivityLevel.Active ? ActivityLevel.Cold : ActivityLevel.Active);
                } catch (Exception e) {
                    getLogger().error("Error executing peer activity level request", e);
                }
            });
            return QualityCode.Good;
        }
        getLogger().warnf("Received activity level request for unknown session '%s'", session);
        return QualityCode.Bad_Unauthorized;
    }

    @Override
    public void requestModules(String moduleManifest) {
        Preconditions.checkNotNull(moduleManifest, "moduleManifest cannot be null");
        JsonParser parser = new JsonParser();
        // The manifest must be a JSON array of objects, each carrying an "id" string and a "crc"
        // number.
        JsonArray remoteJson = (JsonArray) parser.parse(moduleManifest);

        HashMap<String, JsonObject> remoteModules = new HashMap<>();
        // Keyed by module id, so a duplicate id keeps the last entry.
        remoteJson.forEach(info -> remoteModules.put(info.getAsJsonObject().get("id").getAsString(),
                (JsonObject) info));


        List<ModuleInfo> toInstall = new ArrayList<>();
        List<GatewayModule> modules = context.getModuleManager().getModules();
        HashMap<String, ModuleInfo> localModules = new HashMap<>();
        // A local module is queued for install when the backup lacks it or reports a different
        // crc.
        for (GatewayModule gwModule : modules) {
            ModuleInfo localInfo = gwModule.getInfo();
            localModules.put(localInfo.getId(), localInfo);
            if (!remoteModules.containsKey(localInfo.getId())) {
                toInstall.add(localInfo);
            } else {
                JsonObject moduleJson = remoteModules.get(localInfo.getId());
                if (moduleJson.get("crc").getAsLong() != localInfo.getCrc()) {
                    toInstall.add(localInfo);
                }
            }
        }

        JsonArray toUninstall = new JsonArray();
        // Ids the backup has but the master lacks are collected for removal.
        remoteModules.keySet()
                .stream()
                .filter(moduleId -> !localModules.containsKey(moduleId))
                .forEach(moduleId -> toUninstall.add(moduleId));

        File tempZip;
        try {
            // If the zip cannot be built, nothing is delivered, including the uninstall list.
            tempZip = buildModuleZip(toInstall);
        } catch (Exception e) {
            getLogger().error("Could not build modules zip to send to redundant backup", e);
            return;
        }
        getService().deliverModules(tempZip.getPath(), toUninstall.toString());
    }

    /**
     * Builds a zip containing all the module files.
     * @param toInstall The filtered list of modules to include in the zip.
     * @return The zip as a file
     * @throws Exception Any exception that happens while building the file.
     */
    private File buildModuleZip(List<ModuleInfo> toInstall) throws Exception {
        // The zip goes into the JVM temp directory, named with the current time in milliseconds.
        File tempZip = new File(System.getProperty("java.io.tmpdir") + File.separator + "redundancyModules_" + new Date().getTime() + ".zip");
        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(tempZip))) {
            for (ModuleInfo module : toInstall) {
                // Each entry is named from the module name, and its bytes are copied from the
                // module's install path in 4096-byte chunks.
                ZipEntry ze = new ZipEntry(module.getName() + "-module.modl");
                zipOut.putNextEntry(ze);
                File moduleFile = new File(module.getInstallPath());
                FileInputStream fis = new FileInputStream(moduleFile);
                byte[] bytes = new byte[4096];
                int bytesRead;
                while ((bytesRead = fis.read(bytes)) >= 0) zipOut.write(bytes, 0, bytesRead);
                fis.close();
                zipOut.closeEntry();
            }
        }
        return tempZip;
    }

    @Override
    protected void initializeSession() {
        super.initializeSession();
        // get any existing sessions if we've been in the middle of reinitializing this node
        getLogger().info("Checking if backup has existing session...");
        try {
            if (isServiceAvailable()) {
                UUID peerId = getService().retrieveSessionId();
                // The backup's session is adopted only when this node has none.
                // onConnectionEstablished then runs asynchronously so initialization is not
                // blocked.
                if (peerId != null && getSessionId() == null) {
                    getLogger().infof("Session still exists on backup: '%s'. Will update current state.", peerId);
                    setSessionId(peerId);
                    setChannelState(ChannelState.CONNECTED);
                    runAsync(this::onConnectionEstablished);
                }
            }
        } catch (Exception e) {
            getLogger().error("Unable to retrieve session from backup.", e);
        }
    }

    @Override
    protected void destroySession() {
        // Request state is reset before the superclass tears the session down, so a later session
        // starts with no override or deadline.
        this.peerStateRequestTimeout = 0;
        this.manualFailoverLevel = null;
        super.destroySession();
    }
}
