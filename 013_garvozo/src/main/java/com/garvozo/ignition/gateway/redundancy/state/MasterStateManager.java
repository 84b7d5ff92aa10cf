/*
 * Runs the master side of a two-node redundancy pair: it decides the master's own activity level,
 * accepts the backup's registration, and answers the backup's requests for activity changes,
 * modules and certificates. Registration checks platform version, then edition, then module hash,
 * assigns a session id, and starts a full sync whose direction depends on which node was active
 * and on the restore flag. Handover state lives in recoveryMode, actingRecoveryMode,
 * peerStateRequestTimeout and manualFailoverLevel; the request methods write these fields and
 * calculateNewState reads them on the next state refresh. Trust list listeners added in start and
 * removed in stop ask the backup to resync certificates, and requestSyncCertificates serves the
 * backup's pull, adding the master's own chain on the client side.
 */
package com.garvozo.ignition.gateway.redundancy.state;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.garvozo.catapult.IgnitionServer;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.cluster.NodeInfo;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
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
import com.garvozo.metro.pki.GatewayNetworkCRL;
import com.garvozo.metro.pki.GatewayNetworkCertificate;
import com.garvozo.metro.pki.GatewayNetworkTrustListManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.map.CompositeMap;
import org.apache.log4j.Level;

public class MasterStateManager extends AbstractStateManager {


    /**
     * Length in milliseconds of the window after asking the backup to go Active during which the
     * master holds itself at the standby level; 30 * 1000 is 30 seconds.
     */
    private static final int PEER_STATE_REQUEST_TIMEOUT = 30 * 1000;

    /**
     * Configured recovery mode from settings; actingRecoveryMode is what calculateNewState
     * actually consults, and it is forced to Manual while a requested handover to the backup is in
     * effect.
     */
    private RecoveryMode recoveryMode = RecoveryMode.Manual;
    private RecoveryMode actingRecoveryMode = RecoveryMode.Manual;
    /**
     * Epoch-millisecond deadline of a pending handover to the backup; 0 means none, and any value
     * not later than the current time counts as expired.
     */
    private long peerStateRequestTimeout = 0L;
    /**
     * Activity level the master should adopt on its next state calculation because of an explicit
     * request; null means no request is pending, and Active means take activity back.
     */
    private ActivityLevel manualFailoverLevel = null;

    /**
     * Set by setRestoreFlag and consumed by the next registerPeerNode through getAndSet(false), so
     * one restore affects exactly one registration.
     */
    private final AtomicBoolean restored = new AtomicBoolean(false);

    /**
     * Held as fields so that stop removes the same instances that start added.
     */
    private final MasterStateManager.ServerTrustListManagerChangeListener serverTrustListManagerChangeListener =
            new MasterStateManager.ServerTrustListManagerChangeListener();

    private final MasterStateManager.ClientTrustListManagerChangeListener clientTrustListManagerChangeListener =
            new MasterStateManager.ClientTrustListManagerChangeListener();


    public MasterStateManager(GatewayContext context, SynchronizationManager syncMgr, RedundancySettings settings) {
        super(context, syncMgr, settings);

        // Both modes start equal; they only diverge after requestPeerActivityLevel(Active) forces
        // the acting mode to Manual.
        recoveryMode = settings.getMasterRecoveryMode();
        actingRecoveryMode = recoveryMode;

        // Mirrors sync progress into the project state: a completed sync marks it Good, waiting on
        // the peer's restore marks it OutOfDate, and every other manager state leaves it
        // unchanged.
        this.syncMgr.setStateListener(ms -> {
            if (SynchronizationManager.ManagerState.CONNECTED_SYNCHED == ms) {
                setProjectState(ProjectState.Good);
            } else if (SynchronizationManager.ManagerState.WAITING_FOR_PEER_RESTORE == ms) {
                setProjectState(ProjectState.OutOfDate);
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

    /**
     * Sets the master's recovery mode.
     *
     * @param mode The recovery mode
     */
    protected synchronized void setRecoveryMode(RecoveryMode mode) {
        // Computed before the fields change, so only a switch into Automatic from a different mode
        // sends a request; setting Automatic twice sends one request, and switching to Manual
        // sends none.
        boolean mustRequest = recoveryMode != mode && mode == RecoveryMode.Automatic;
        recoveryMode = mode;
        actingRecoveryMode = mode;

        if (mustRequest) {
            // Asking the backup for Cold also sets manualFailoverLevel to Active inside
            // requestPeerActivityLevel, so the master takes activity on its next calculation.
            requestPeerActivityLevel(ActivityLevel.Cold);
        }
    }

    @Override
    public PeerStatus getPeerConnectionStatus() {
        // Connected means the channel state is exactly CONNECTED; INCOMPATIBLE or any other state
        // reports disconnected even when a session id exists.
        return new PeerStatus(getChannelState() == ChannelState.CONNECTED, syncMgr.getLastSyncTimestamp(), getPeerInfo());
    }


    @Override
    public void requestPeerActivityLevel(ActivityLevel level) {
        // Handing activity to the backup: recovery is held at Manual so calculateNewState doesn't
        // reclaim activity automatically, a 30 second window opens, and the master's pending level
        // becomes the configured standby level.
        if (level == ActivityLevel.Active) {
            actingRecoveryMode = RecoveryMode.Manual;
            peerStateRequestTimeout = System.currentTimeMillis() + PEER_STATE_REQUEST_TIMEOUT;
            manualFailoverLevel = getSettings().getStandbyActivityLevel();
        } else {
            // Any other requested level means the master takes activity back and the configured
            // recovery mode applies again.
            manualFailoverLevel = ActivityLevel.Active;
            actingRecoveryMode = recoveryMode;
        }

        try {
            getLogger().debugf("Sending activity level request to peer -> %s", level);
            // On a Good answer the master recalculates its state at once and closes the window,
            // since manualFailoverLevel now drives the change; on a non-Good answer the window
            // stays open until it expires.
            if (getService().requestActivityLevel(getSessionId(), level).isGood()) {
                refreshState(false);
                peerStateRequestTimeout = 0;
            }
        } catch (Exception e) {
            // A failed dispatch closes the window, but manualFailoverLevel and the acting mode
            // keep the values set above, so the next calculation still uses that pending level.
            getLogger().error("Could not dispatch node responsibility request to backup", e);
            peerStateRequestTimeout = 0;
        }
    }

    @Override
    public Long getMasterStartTime() {
        // activeStartTime comes from the base class and is sent to the backup in a successful
        // RegistrationResult.
        return activeStartTime;
    }

    @Override
    public void updateSettings(RedundancySettings settings) {
        // Base settings are applied first so that any peer request triggered by setRecoveryMode
        // reads the new settings, such as the standby activity level.
        super.updateSettings(settings);
        setRecoveryMode(settings.getMasterRecoveryMode());
    }

    @Override
    protected void calculateNewState(RedundancyState state) {

        // Default outcome is Active; each branch below can replace it, and the final else keeps
        // it.
        ActivityLevel level = ActivityLevel.Active;
        // With no prior state the current level counts as Undecided, which makes the not-Active
        // tests below pass.
        ActivityLevel currentLevel =
                getCurrentState() != null ? getCurrentState().getActivityLevel() : ActivityLevel.Undecided;

        // 1. if there is no backup, wait for the join wait time before declaring activity
        if (!isConnectionEstablished()) {

            // Without a backup the master stays Undecided until the join wait expires, unless it
            // was already Active, in which case it keeps Active. Example: first call after startup
            // with no peer and the wait not expired gives Undecided.
            if (!hasJoinWaitExpired() &&
                    (getCurrentState() == null || getCurrentState().getActivityLevel() != ActivityLevel.Active)
            ) {
                level = ActivityLevel.Undecided;
                getLogger().trace("Waiting for initial connection timeout- will stay undecided until timeout expires.");
            }
        }
        // 2. if there is a backup, if backup is active, pass activity to backup- until synchronized if recovery mode
        // is AUTO
        else {
            NodeInfo peer = getPeerInfo();

            // Branch order is the priority: a pending take-back wins, then a pending handover
            // level, then the manual-recovery hold, then the automatic sync wait, then the
            // handover window. Taking back clears the request so it applies once.
            if (ActivityLevel.Active == manualFailoverLevel) {
                getLogger().tracef("Taking over activity from backup due to request to assume responsibility...");
                manualFailoverLevel = null;
            } else if (manualFailoverLevel != null) {
                // Typically the standby level set by requestPeerActivityLevel(Active) or
                // requestActivityLevel; it is not cleared here, so it persists until a take-back,
                // destroySession, or another request replaces it.
                level = manualFailoverLevel;
                getLogger().tracef("Backup has requested responsibility, the master will now become '%s'", level);
            } else if (peer != null &&
                    peer.getActivityLevel() == ActivityLevel.Active &&
                    actingRecoveryMode != RecoveryMode.Automatic &&
                    currentLevel != ActivityLevel.Active) {
                // Example: backup Active, master Undecided after a restart, recovery Manual gives
                // the standby level, so the backup keeps activity until someone requests
                // otherwise. A master that is already Active skips this branch and stays Active.
                level = getSettings().getStandbyActivityLevel();
                getLogger().tracef("Backup is active and recovery mode is 'manual', setting level to '%s'", level);
            } else if (
                    currentLevel != ActivityLevel.Active &&
                    actingRecoveryMode == RecoveryMode.Automatic &&
                    getProjectState() != ProjectState.Good &&
                    !hasJoinWaitExpired()
            ) {
                // In Automatic mode a master that isn't yet Active waits Undecided for the project
                // state to become Good through the sync listener, but only until the join wait
                // expires; after that it falls through and goes Active.
                getLogger().tracef("Waiting for synchronization to occur...");
                level = ActivityLevel.Undecided;
            } else if (peerStateRequestTimeout > System.currentTimeMillis()) {
                // Reached while a handover window from requestPeerActivityLevel is still open and
                // none of the earlier branches applied.
                level = getSettings().getStandbyActivityLevel();
                getLogger().tracef("Manual failover requested, setting level to standby activity level.");
            }
            // 3. If we got past either check above, we're active. But if we were active before, stay active.
            else {
                getLogger().tracef("Master was already active, and will continue to remain active.");
            }
        }

        // Project state is copied into the new state on every pass, whichever branch chose the
        // level.
        state.setProjState(getProjectState());
        state.setActivityLevel(level);
    }

    @Override
    public List<HttpURL> getMasterHttpAddress() {
        return getThisNodeInfo().getHttpAddresses();
    }

    protected boolean areVersionsCompatible(Version master, Version backup) {
        // allowDev is always true, so a dev build on either side makes the pair compatible;
        // otherwise build numbers must be equal, for example builds 100 and 101 are incompatible.
        boolean allowDev = true;
        return (allowDev && (master.isDev() || backup.isDev())) || master.getBuildNumber() == backup.getBuildNumber();
    }

    @Override
    public RegistrationResult registerPeerNode(ServerId id, NodeInfo info) {

        // Consuming the flag here means a restore only suppresses pulling from the backup for this
        // one registration.
        boolean wasRestored = restored.getAndSet(false);
        getLogger().infof("Registering redundancy session from '%s', peer state=%s, wasRestored=%b",
                id, info, wasRestored);

        var ourInfo = getNodeInfo();
        Version master = ourInfo.getVersion();
        Version backup = info.getVersion();
        // Starts as the backup's current level, so a backup not overridden below is asked to keep
        // the level it reported.
        ActivityLevel requestedLevel = info.getActivityLevel();
        boolean thisActive = ourInfo.getActivityLevel() == ActivityLevel.Active;
        boolean theyActive = info.getActivityLevel() == ActivityLevel.Active;
        setPeerAddress(id);

        // Ask the backup to be cold if the master is active with no pending failover request, or recovery is automatic.
        if ((thisActive && peerStateRequestTimeout < System.currentTimeMillis()) ||
                getRecoveryMode() == RecoveryMode.Automatic) {
            requestedLevel = ActivityLevel.Cold;
        }

        boolean pullFromBackup = false;

        boolean isPlatformCompatible = true;
        boolean areModulesCompatible = true;
        boolean isEditionCompatible = true;

        // Checks run as a chain: edition is checked only after the version passes and modules only
        // after the edition passes, so the project state reflects the first failure. A null backup
        // version counts as incompatible.
        if (backup == null || !areVersionsCompatible(master, backup)) {
            getLogger().info(
                    String.format("The backup node's platform version '%s' is incompatible with the master's version '%s'",
                            backup, master));
            setProjectState(ProjectState.Incompatible);
            isPlatformCompatible = false;
        }

        if (isPlatformCompatible) {
            isEditionCompatible = isEditionCompatible(info);
            if (isEditionCompatible) {
                areModulesCompatible = areModulesCompatible(info);
                if (areModulesCompatible) {
                    // Join wait is at least 120000 whatever the configured startup value; a
                    // setting of 60000 becomes 120000, while 300000 stays 300000.
                    initWaitTime(Math.max(120000, getSettings().getStartupJoinWaitTime()));

                    // The backup's runtime data is pulled only when it was Active, the master
                    // wasn't, and no restore was flagged; a restored master always pushes its own
                    // data.
                    if (theyActive && !thisActive && !wasRestored) {
                        getLogger().debug("Backup has been active and master is not active, will pull backup's " +
                                "runtime data instead of master's data");
                        pullFromBackup = true;
                        setProjectState(ProjectState.OutOfDate);
                    } else {
                        setProjectState(ProjectState.Good);
                    }
                }
            }
        }

        getLogger().debugf("Will request that the backup node become '%s'. Current level: %s", requestedLevel, info.getActivityLevel());

        // A fresh session id is issued and peer info recorded even for an incompatible peer, so
        // the rejected backup still receives an id and the master's node info.
        UUID sessionId = UUID.randomUUID();
        setSessionId(sessionId);
        updatePeerInfo(info);

        // if the initial platform version is not compatible, do not assign normal states.
        if (!isPlatformCompatible) {
            setChannelState(ChannelState.INCOMPATIBLE);
            return new RegistrationResult(QualityCode.Bad_Unsupported.derive("Incompatible software version"), sessionId,
                    getNodeInfo(), requestedLevel);
        }

        if (!isEditionCompatible) {
            setChannelState(ChannelState.INCOMPATIBLE);
            return new RegistrationResult(QualityCode.Bad_Unsupported.derive("Incompatible platform editions"), sessionId,
                    getNodeInfo(), requestedLevel);
        }

        if (!areModulesCompatible) {
            setChannelState(ChannelState.INCOMPATIBLE);
            return new RegistrationResult(QualityCode.Bad_Unsupported.derive("Incompatible modules"), sessionId,
                    getNodeInfo(), requestedLevel);
        }

        // Only a fully compatible peer reaches CONNECTED and triggers the full sync, whose
        // direction comes from pullFromBackup; a second random UUID identifies this sync run.
        setChannelState(ChannelState.CONNECTED);
        onConnectionEstablished();
        getSynchronizationManager().executeFullSync(pullFromBackup, UUID.randomUUID().toString());
        return new RegistrationResult(getSessionId(), getNodeInfo(), requestedLevel, getMasterStartTime());
    }

    private boolean areModulesCompatible(NodeInfo info) {

        boolean modulesCompatible = true;

        // Hash covering the master's installed modules, as reported by the module manager.
        long masterModuleHash = context.getModuleManager().getVersionHash(7).getHash();

        // A zero hash on either side skips the comparison, so modules count as compatible; only
        // two non-zero, unequal hashes fail.
        if (  (masterModuleHash != 0) &&
                (info.getModuleHash() != 0) &&
                (masterModuleHash != info.getModuleHash())
        ) {
            getLogger().info("Master and backup are incompatible due to differences between installed modules");
            setProjectState(ProjectState.Modules_Incompatible);
            modulesCompatible = false;
        }
        return modulesCompatible;
    }

    private boolean isEditionCompatible(NodeInfo info) {
        boolean editionCompatible = true;

        PlatformEdition masterEdition = PlatformEdition.get();
        PlatformEdition backupEdition = info.getEdition();

        // A null backup edition fails equals and is treated as incompatible, just without the log
        // line.
        if (!masterEdition.equals(backupEdition)) {
            if (backupEdition != null) {
                getLogger().info(String.format(
                        "The backup node's platform edition '%s' is incompatible with the master's edition '%s'",
                        backupEdition.getDisplayedName(), masterEdition.getDisplayedName()
                ));
            }
            setProjectState(ProjectState.Edition_Incompatible);
            editionCompatible = false;
        }

        return editionCompatible;
    }

    @Override
    public QualityCode requestActivityLevel(UUID session, ActivityLevel level) {

        // Requests are honoured only for the current session; a null or stale session id is
        // refused with Bad_Unauthorized and changes nothing.
        if (session != null && Objects.equals(session, getSessionId())) {

            // The level is what the backup wants the master to become: Active stays Active, and
            // anything else maps to the configured standby level.
            ActivityLevel newMasterLevel = level == ActivityLevel.Active ?
                    ActivityLevel.Active : getSettings().getStandbyActivityLevel();

            getLogger().debugf("Backup node has requested that we become '%s'. " +
                    "Will initiate a transfer of backup node to the opposite state.", newMasterLevel);

            // Stored for calculateNewState, where Active takes activity back and any other value
            // drops the master to that level; refreshState applies it right away.
            manualFailoverLevel = newMasterLevel;
            refreshState(false);

            // The backup is told to take the opposite role off the calling thread, so this method
            // returns Good before that call finishes, and a failure there is only logged.
            runAsync(() -> {
                try {
                    // technically, there shouldn't be a switch other than active/cold, but, here we go anyway...
                    getService().requestActivityLevel(
                            getSessionId(),
                            level == ActivityLevel.Active ? ActivityLevel.Cold : ActivityLevel.Active);
                } catch (Exception e) {
                    getLogger().error("Error executing peer activity level request", e);
                }
            });

            return QualityCode.Good;
        } else {
            getLogger().warnf("Received activity level request for unknown session '%s'", session);
            return QualityCode.Bad_Unauthorized;
        }
    }

    @Override
    public void requestModules(String moduleManifest) {
        // The manifest is a JSON array of objects with moduleId, state and crc fields; anything
        // other than an array fails the cast. A repeated moduleId keeps the last entry.
        Preconditions.checkNotNull(moduleManifest, "moduleManifest cannot be null");
        JsonArray remoteJson = (JsonArray) JsonParser.parseString(moduleManifest);
        HashMap<String, JsonObject> remoteModules = new HashMap<>();
        remoteJson.forEach(info -> remoteModules.put(info.getAsJsonObject().get("moduleId").getAsString(), (JsonObject) info));

        List<String> toEnable = getModulesToEnable(remoteModules);
        List<String> toDisable = getModulesToDisable(remoteModules);

        List<ModuleInfo> toInstall = new ArrayList<>();
        List<GatewayModule> modules = context.getModuleManager().getModules();

        HashMap<String, ModuleInfo> localModules = new HashMap<>();
        // A local module is sent when the backup lacks it or its crc differs; for example local
        // crc 17 against backup crc 18 resends that module.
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
        // Modules present on the backup but absent on the master are listed for uninstall by id.
        remoteModules.keySet()
                .stream()
                .filter(moduleId -> !localModules.containsKey(moduleId))
                .forEach(toUninstall::add);

        File tempZip;
        try {
            // If the zip can't be built, nothing is delivered at all, including the enable,
            // disable and uninstall lists.
            tempZip = buildModuleZip(toInstall);
        } catch (Exception e) {
            getLogger().error("Could not build modules zip to send to redundant backup", e);
            return;
        }

        JsonArray certsJson = new JsonArray();
        JsonArray licensesJson = new JsonArray();

        // Each module configuration entry contributes a certificate thumbprint, hex decoded and
        // then Base64 encoded, when its fingerprint is non-empty, and a license record when it has
        // a license hash; one entry may add both or neither.
        IgnitionGateway.get().getModuleManager().getConfiguration().stream().forEach(entry -> {
            String certFingerprint = entry.getValue().certFingerprint();
            if (certFingerprint != null && !"".equalsIgnoreCase(certFingerprint)) {
                JsonObject json = new JsonObject();
                json.addProperty("Thumbprint", Base64.encodeBytes(HexUtils.convert(certFingerprint)));
                certsJson.add(json);
            }

            Long licenseHash = entry.getValue().licenseAgreementHash();
            if (licenseHash != null) {
                JsonObject json = new JsonObject();
                json.addProperty("ModuleID", entry.getKey());
                json.addProperty("CRC", licenseHash);
                licensesJson.add(json);
            }
        });

        // The backup receives the zip path plus JSON strings for uninstall ids, certificates and
        // licenses, along with the enable and disable lists.
        getService().deliverModules(tempZip.getPath(), toUninstall.toString(), toEnable, toDisable, certsJson.toString(), licensesJson.toString());
    }

    private List<String> getModulesToEnable(HashMap<String, JsonObject> remoteModules) {
        List<String> toEnable = new ArrayList<>();

        List<String> activeModules = context.getModuleManager().getActiveModules()
                .stream()
                .map(ModuleInfo::getId)
                .toList();

        for (JsonObject backupModule : remoteModules.values()) {
            String moduleId = backupModule.get("moduleId").getAsString();
            // Enables on the backup only modules it reports as INACTIVE that are active on the
            // master; modules the backup lacks go through the install list instead.
            if (ModuleState.INACTIVE.name().equals(backupModule.get("state").getAsString()) && activeModules.contains(moduleId)) {
                toEnable.add(moduleId);
            }
        }

        getLogger().debugf("The following modules will be enabled on the backup, which will require a restart: %s", toEnable);
        return toEnable;
    }

    private List<String> getModulesToDisable(HashMap<String, JsonObject> remoteModules) {
        List<String> toDisable = new ArrayList<>();
        // Needs the concrete ModuleManagerImpl for its disabled module list; any other manager
        // type fails the cast.
        List<String> disabledModuleIds = ((ModuleManagerImpl) context.getModuleManager()).getDisabledModules();

        for (JsonObject backupModule : remoteModules.values()) {
            String moduleId = backupModule.get("moduleId").getAsString();
            // Disables on the backup modules it reports ACTIVE that the master has disabled.
            if (ModuleState.ACTIVE.name().equals(backupModule.get("state").getAsString())
                    && disabledModuleIds.contains(moduleId)) {
                toDisable.add(moduleId);
            }
        }

        getLogger().debugf("The following modules will be disabled on the backup, which will require a restart: %s", toDisable);
        return toDisable;
    }

    private File buildModuleZip(List<ModuleInfo> toInstall) throws Exception {
        // The file name in the system temp directory is stamped with the current epoch
        // milliseconds; each call creates a new file that this method doesn't delete.
        File tempZip = new File(System.getProperty("java.io.tmpdir") + File.separator + "redundancyModules_" + new Date().getTime() + ".zip");

        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(tempZip))) {
            for (ModuleInfo module : toInstall) {
                // Entries are named by module name, so two modules sharing a name make
                // ZipOutputStream throw on the duplicate entry and the whole build fails.
                ZipEntry ze = new ZipEntry(module.getName() + "-module.modl");
                zipOut.putNextEntry(ze);

                File moduleFile = new File(module.getInstallPath());
                try (FileInputStream fis = new FileInputStream(moduleFile)) {
                    byte[] bytes = new byte[4096];
                    int bytesRead;
                    // Copies the installed module file in 4096-byte chunks until read returns -1
                    // at end of file.
                    while ((bytesRead = fis.read(bytes)) >= 0) {
                        zipOut.write(bytes, 0, bytesRead);
                    }
                }
                zipOut.closeEntry();
            }
        }
        return tempZip;
    }

    @Override
    protected void initializeSession() {
        super.initializeSession();
        getLogger().info("Checking if backup has existing session...");

        try {
            // Only runs when the backup service is reachable; a failure talking to it is logged
            // and initialization continues without a session.
            if (isServiceAvailable()) {
                UUID peerId = getService().retrieveSessionId();

                // Adopts the backup's surviving session only when the master has none, so an
                // existing local session is never replaced; onConnectionEstablished runs
                // asynchronously so initialization doesn't wait on it.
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
        // Pending handover state is cleared before the base teardown so a later session doesn't
        // inherit a failover window or pending level; actingRecoveryMode is left as it is.
        peerStateRequestTimeout = 0;
        manualFailoverLevel = null;
        super.destroySession();
    }

    @Override
    public void start() {
        super.start();

        // Register change listeners
        Optional<GatewayNetworkTrustListManager> optClientTrustListManager = GatewayNetworkTrustListManager.getClientDefault();
        if (optClientTrustListManager.isPresent()) {
            GatewayNetworkTrustListManager clientTrustListManager = optClientTrustListManager.get();
            // A false result from addChangeListener is read as the listener already being
            // registered, which only logs a warning.
            boolean alreadyAdded = !clientTrustListManager.addChangeListener(clientTrustListManagerChangeListener);
            if (alreadyAdded) {
                getLogger().warn("Client trust list manager change listener already added");
            }
        } else {
            getLogger().warn("Unable to register client trust list manager change listener: default client trust list manager is not found");
        }
        Optional<GatewayNetworkTrustListManager> optServerTrustListManager = GatewayNetworkTrustListManager.getServerDefault();
        if (optServerTrustListManager.isPresent()) {
            GatewayNetworkTrustListManager serverTrustListManager = optServerTrustListManager.get();
            boolean alreadyAdded = !serverTrustListManager.addChangeListener(serverTrustListManagerChangeListener);
            if (alreadyAdded) {
                getLogger().warn("Server trust list manager change listener already added");
            }
        } else {
            getLogger().warn("Unable to register server trust list manager change listener: default server trust list manager is not found");
        }
    }

    @Override
    public void stop() {
        // Listeners are removed after the base shutdown, in the reverse order of start, and a
        // false result from removeChangeListener is treated as already removed.
        super.stop();

        // Clean up change listeners
        Optional<GatewayNetworkTrustListManager> optGatewayNetworkServerTrustListManager =
                GatewayNetworkTrustListManager.getServerDefault();
        if (optGatewayNetworkServerTrustListManager.isPresent()) {
            GatewayNetworkTrustListManager gatewayNetworkServerTrustListManager =
                    optGatewayNetworkServerTrustListManager.get();
            boolean alreadyRemoved =
                    !gatewayNetworkServerTrustListManager.removeChangeListener(serverTrustListManagerChangeListener);
            if (alreadyRemoved) {
                getLogger().warn("Server trust list manager change listener already removed");
            }
        } else {
            getLogger().warn("Unable to unregister server trust list manager change listener: default server trust " +
                    "list manager is not found");
        }
        Optional<GatewayNetworkTrustListManager> optGatewayNetworkClientTrustListManager =
                GatewayNetworkTrustListManager.getClientDefault();
        if (optGatewayNetworkClientTrustListManager.isPresent()) {
            GatewayNetworkTrustListManager gatewayNetworkClientTrustListManager =
                    optGatewayNetworkClientTrustListManager.get();
            boolean alreadyRemoved =
                    !gatewayNetworkClientTrustListManager.removeChangeListener(clientTrustListManagerChangeListener);
            if (alreadyRemoved) {
                getLogger().warn("Client trust list manager change listener already removed");
            }
        } else {
            getLogger().warn("Unable to unregister client trust list manager change listener: default client trust " +
                    "list manager is not found");
        }
    }

    /**
     * Any change to the server trust list asks the backup to resync its server certificates, but
     * only while the backup service is available; changes made while it isn't are not queued.
     */
    private class ServerTrustListManagerChangeListener implements GatewayNetworkTrustListManager.ChangeListener {
        public void handle(GatewayNetworkTrustListManager.ChangeEvent event) {
            LogUtil.logOncePerMinute(getLogger(), Level.INFO, Level.DEBUG,
                    "Requesting backup to sync server certs");
            if (isServiceAvailable()) {
                getService().requestSyncCertificates(TrustListManagerType.SERVER);
            }
        }
    }

    /**
     * Same behaviour as the server listener, for the client trust list and the CLIENT type.
     */
    private class ClientTrustListManagerChangeListener implements GatewayNetworkTrustListManager.ChangeListener {
        public void handle(GatewayNetworkTrustListManager.ChangeEvent event) {
            LogUtil.logOncePerMinute(getLogger(), Level.INFO, Level.DEBUG,
                    "Requesting backup to sync client certs");
            if (isServiceAvailable()) {
                getService().requestSyncCertificates(TrustListManagerType.CLIENT);
            }
        }
    }

    private ImmutableSet<GatewayNetworkCertificate> loadMasterCerts() {
        try {
            // Loads a keystore of the default type from the metro keystore path using the password
            // from system properties, then reads the chain stored under the alias the web resource
            // manager reports.
            Path pathToMetroKeystore = IgnitionServer.getMetroKeystorePath();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream inputStream = Files.newInputStream(pathToMetroKeystore)) {
                keyStore.load(inputStream, SystemProps.METRO_KEYSTORE_PASSWORD.getValue().toCharArray());
            }
            String alias = IgnitionGateway.get().getWebResourceManager().getMetroKeystoreAlias();
            final Certificate[] chain = keyStore.getCertificateChain(alias);
            // A missing or empty chain yields an empty set, which makes requestSyncCertificates
            // fall back to a plain client pull.
            if (chain == null || chain.length < 1) {
                log.warn("No master cert chain found");
                return ImmutableSet.of();
            }
            final GatewayNetworkCertificate[] certificates =
                    GatewayNetworkCertificate.expand(Arrays.copyOf(chain, chain.length, X509Certificate[].class));
            return ImmutableSet.copyOf(certificates);
        } catch (Exception e) {
            log.warn("Unable to load master certificate", e);
            return ImmutableSet.of();
        }
    }

    /**
     * Fixed set of local issuer, trusted and rejected certificate maps plus CRL maps, handed to
     * the trust list manager's pull in place of its own snapshot; every map must be non-null.
     */
    private static class SyncPullContext extends GatewayNetworkTrustListManager.AbstractPullContext
    {

        private final Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> issuerCerts;
        private final Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> issuerCrls;

        private final Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> trustedCerts;
        private final Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> trustedCrls;

        private final Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> rejectedCerts;

        private SyncPullContext(
                GatewayNetworkTrustListManager.DigestSnapshot remoteDigests,
                Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> issuerCerts,
                Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> issuerCrls,
                Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> trustedCerts,
                Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> trustedCrls,
                Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> rejectedCerts
        )
        {
            // The remote digest snapshot goes to the base pull context.
            super(remoteDigests);
            this.issuerCerts = Objects.requireNonNull(issuerCerts, "issuerCerts cannot be null");
            this.issuerCrls = Objects.requireNonNull(issuerCrls, "issuerCrls cannot be null");
            this.trustedCerts = Objects.requireNonNull(trustedCerts, "trustedCerts cannot be null");
            this.trustedCrls = Objects.requireNonNull(trustedCrls, "trustedCrls cannot be null");
            this.rejectedCerts = Objects.requireNonNull(rejectedCerts, "rejectedCerts cannot be null");
        }

        public Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> localIssuerCerts()
        {
            return issuerCerts;
        }

        public Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> localIssuerCrls()
        {
            return issuerCrls;
        }

        public Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> localTrustedCerts()
        {
            return trustedCerts;
        }

        public Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> localTrustedCrls()
        {
            return trustedCrls;
        }

        public Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> localRejectedCerts()
        {
            return rejectedCerts;
        }
    }

    // Supplements the local issuer and trusted certs with those of the master's own chain that the backup lists.
    private record PullContextFunction(
            GatewayNetworkTrustListManager.DigestSnapshot remoteClientDigests,
            ImmutableSet<GatewayNetworkCertificate> masterCerts)
            implements Function<GatewayNetworkTrustListManager.SnapshotContext, SyncPullContext>
    {
        private PullContextFunction(
                GatewayNetworkTrustListManager.DigestSnapshot remoteClientDigests,
                ImmutableSet<GatewayNetworkCertificate> masterCerts
        )
        {
            this.remoteClientDigests = Objects.requireNonNull(remoteClientDigests, "remoteClientDigests cannot be null");
            this.masterCerts = Objects.requireNonNull(masterCerts, "masterCerts cannot be null");
        }
        @Override
        public SyncPullContext apply(GatewayNetworkTrustListManager.SnapshotContext snapshotContext)
        {
            // Master chain certificates that the backup lists as issuers but the local issuer map
            // lacks are gathered by digest. Example: chain [leaf, CA], backup issuer digests
            // contain CA, local issuers lack CA, gives {CA}.
            Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> issuerCerts = snapshotContext.issuerCerts();
            Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> supplementalIssuerCerts = masterCerts.stream()
                    .filter(masterCert -> remoteClientDigests.getIssuerCerts().contains(masterCert.getDigest()))
                    .filter(masterCert -> !issuerCerts.containsKey(masterCert.getDigest()))
                    .collect(Collectors.toMap(
                            GatewayNetworkCertificate::getDigest,
                            Function.identity()));
            // Filtering out digests already present locally keeps the two maps' keys disjoint, so
            // the composite view shows each digest once without copying the snapshot map.
            Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> compositeIssuerCerts =
                    new CompositeMap<>(issuerCerts, supplementalIssuerCerts);

            Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> issuerCrls = snapshotContext.issuerCrls();

            Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> trustedCerts = snapshotContext.trustedCerts();
            // Same supplement for trusted certificates, checked against the backup's trusted
            // digests; one master certificate can land in both the issuer and trusted supplements.
            Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> supplementalTrustedCerts = masterCerts.stream()
                    .filter(masterCert -> remoteClientDigests.getTrustedCerts().contains(masterCert.getDigest()))
                    .filter(masterCert -> !trustedCerts.containsKey(masterCert.getDigest()))
                    .collect(Collectors.toMap(
                            GatewayNetworkCertificate::getDigest,
                            Function.identity()));
            Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> compositeTrustedCerts =
                    new CompositeMap<>(trustedCerts, supplementalTrustedCerts);

            // CRLs and rejected certificates pass through from the snapshot unchanged.
            Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> trustedCrls = snapshotContext.trustedCrls();

            Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> rejectedCerts = snapshotContext.rejectedCerts();
            return new SyncPullContext(remoteClientDigests, compositeIssuerCerts, issuerCrls, compositeTrustedCerts, trustedCrls, rejectedCerts);
        }
    }

    @Override
    public GatewayNetworkTrustListManagerDiffs requestSyncCertificates(
            GatewayNetworkTrustListManagerDigestSnapshots digestSnapshots
    )
    {
        GatewayNetworkTrustListManager.Diff clientDiff;
        Optional<GatewayNetworkTrustListManager.DigestSnapshot> optRemoteClientDigests =
                digestSnapshots.getClientDigestSnapshot();
        // Each side is pulled only if the backup sent its digest snapshot; a missing side yields a
        // null diff for that side.
        if (optRemoteClientDigests.isPresent()) {
            GatewayNetworkTrustListManager.DigestSnapshot remoteClientDigests = optRemoteClientDigests.get();
            // orElseThrow throws NoSuchElementException when no default client trust list manager
            // exists, failing the whole request.
            GatewayNetworkTrustListManager clientTrustListManager =
                    GatewayNetworkTrustListManager.getClientDefault().orElseThrow();

            ImmutableSet<GatewayNetworkCertificate> masterCerts = loadMasterCerts();
            // Without a master chain this is a plain pull; otherwise the pull context adds the
            // master's own certificates that the backup lists.
            if (masterCerts.isEmpty()) {
                clientDiff = clientTrustListManager.pull(remoteClientDigests);
            } else {
                clientDiff = clientTrustListManager.pull(
                        new MasterStateManager.PullContextFunction(remoteClientDigests, masterCerts));
            }
        } else {
            clientDiff = null;
        }
        GatewayNetworkTrustListManager.Diff serverDiff;
        Optional<GatewayNetworkTrustListManager.DigestSnapshot> optRemoteServerDigests =
                digestSnapshots.getServerDigestSnapshot();
        if (optRemoteServerDigests.isPresent()) {
            GatewayNetworkTrustListManager.DigestSnapshot remoteServerDigests = optRemoteServerDigests.get();
            GatewayNetworkTrustListManager serverTrustListManager =
                    GatewayNetworkTrustListManager.getServerDefault().orElseThrow();
            // The server trust list is pulled against its own snapshot, with no master certificate
            // supplement.
            serverDiff = serverTrustListManager.pull(remoteServerDigests);
        } else {
            serverDiff = null;
        }
        return new GatewayNetworkTrustListManagerDiffs(clientDiff, serverDiff);
    }

    public void setRestoreFlag(boolean restoreFlag) {

        // The flag is consumed by the next registerPeerNode; setting it back to false before then
        // lets that registration pull from an active backup again.
        restored.set(restoreFlag);

        if (restoreFlag) {
            getLogger().info("Master gateway was just restored. All data on the backup gateway will be " +
                    "discarded in favor of the master's restored data.");
        }
    }
}
