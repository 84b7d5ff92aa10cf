package com.garvozo.ignition.gateway.redundancy.state.sync.providers;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.BasicMetricValue;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.messages.SRMessage;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.redundancy.channels.ChannelMessageDispatcher;
import com.garvozo.ignition.gateway.redundancy.channels.messages.RestoreInfo;
import com.garvozo.ignition.gateway.redundancy.services.GatewayRedundancyService;
import com.garvozo.ignition.gateway.redundancy.state.sync.DiskSyncManager;
import com.garvozo.ignition.gateway.redundancy.state.sync.InternalSyncController;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateSyncManager;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateUpdateTask;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateUpdateTaskList;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.SyncController;
import com.garvozo.ignition.gateway.redundancy.types.SynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.ignition.gateway.servlets.BackupServlet;
import com.garvozo.ignition.gateway.util.BackupRestoreDelegate;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * State synchronizer to keep internal database in sync with the master node.
 */
public abstract class AbstractIdbSynchronizer implements SynchronizedStateProvider<StateUpdateTaskList, Serializable> {

    /** Identifier for the internal database synchronization provider. */
    public static final String ID = "internaldb";
    /**
     * The three metric value holders are static, so every instance shares them and each
     * appendMetrics call overwrites their current value before adding them to the list.
     */
    protected static final BasicMetricValue SYS_UID_MV = new BasicMetricValue("redundancy.metrics.config.sysUid", null);
    protected static final BasicMetricValue SYS_REV_MV = new BasicMetricValue("redundancy.metrics.config.sysRev", null);
    protected static final BasicMetricValue SYS_UPDATE_TP_MV = new BasicMetricValue("redundancy.metrics.config.throughput", "metrics.units.updatesPerSec");
    private Meter configUpdateThroughput;

    /** The current local version. This is what the local Ignition Database thinks the configuration version is. */
    VersionToken currentVersion;
    RedundancySettings settings;
    GatewayContext context;
    LoggerEx logger = LoggerEx.newBuilder()
            .eventSystem("redundancy")
            .build("Redundancy.StateMonitoring.SyncProviders.InternalDb");

    /** Reference to our controller, used for signaling. */
    SyncController controller;

    /**
     * The throughput meter is looked up by name in the gateway metric registry, so master and
     * backup instances built in the same gateway mark the same meter.
     */
    public AbstractIdbSynchronizer(GatewayContext context, RedundancySettings settings) {
        super();
        this.context = context;
        this.settings = settings;
        this.configUpdateThroughput = context.getMetricRegistry().meter("redundancy.config.updateThroughput");
    }

    public RedundancySettings getSettings() {
        return settings;
    }

    public LoggerEx getLogger() {
        return logger;
    }

    public GatewayContext getContext() {
        return context;
    }

    @Override
    public void appendMetrics(List<MetricValue> metrics) {
        // The uid and revision getters below take the instance lock, so this snapshot is
        // consistent per value but not across the pair.
        metrics.add(SYS_UID_MV.updateValue(getSystemUid()));
        metrics.add(SYS_REV_MV.updateValue(getCurrentRevision()));
        metrics.add(SYS_UPDATE_TP_MV.updateValue(configUpdateThroughput.getOneMinuteRate()));
    }

    /**
     * Updates the local database to have the <code>newUid</code> as its current configuration state uuid.
     *
     * @param newUid The uid to update the database to, replacing the current uid.
     */
    protected void updateDbUid(String newUid) {
        // The system properties record is modified in place and then saved; the change reaches the
        // local database only through the save call.
        SystemPropertiesRecord rec = getContext().getSystemProperties();
        rec.setString(SystemPropertiesRecord.SystemUID, newUid);
        getContext().getLocalPersistenceInterface().save(rec);
    }

    /**
     * Gets the current local system configuration revision/version. -1 if initialization has not completed at that
     * time.
     *
     * @return Current configuration revision, -1 if uninitialized.
     */
    public long getCurrentRevision() {
        // A null current version means init has not run yet or shutdown has cleared it, which is
        // reported as revision -1.
        synchronized (this) {
            return (this.currentVersion == null) ? -1 : this.currentVersion.getRevision();
        }
    }

    /**
     * Initializes internal state to whatever we find in the local database. This is used to initially determine whether
     * any tasks need to be played to get back to an in-sync state.
     */
    protected void initializeVersion() {
        getLogger().debug("Initializing system configuration version...");
        SystemPropertiesRecord sysProps = (SystemPropertiesRecord) getContext().getLocalPersistenceInterface()
                .find(SystemPropertiesRecord.META, 0L);
        // The uid stored in the internal database is compared with the uid held in the redundancy
        // settings to decide whether the stored revision can be trusted.
        String dbId = sysProps.getString(SystemPropertiesRecord.SystemUID);
        // Set from redundancy gateway settings
        String settingsId = getSettings().getSystemStateUID();
        long revision = getSettings().getSystemStateRevision();

        // A blank database uid gets a fresh random token at revision 0. Because currentVersion is
        // still unset here, updateVersion treats it as a major change, saves the uid and requests
        // a forced sync.
        if (StringUtils.isBlank(dbId)) {
            // Internal DB has not been initialized, generate a new uid
            String newId = UUID.randomUUID().toString();
            logger.debugf("Creating new system state id for internal db: %s", newId);
            updateVersion(new VersionToken(newId, 0));
        } else if (!StringUtils.equalsIgnoreCase(dbId, settingsId)) {
            // Internal Db has state id but does not match gw settings, reset
            currentVersion = new VersionToken(dbId, 0L);
            updateVersion(currentVersion);
        } else {
            // Database and settings agree ignoring case, so the revision saved in the settings is
            // resumed, for example uid "x" at revision 42 continues from 42.
            currentVersion = new VersionToken(settingsId, revision);
            updateVersion(currentVersion);
        }
    }

    /**
     * Increments the current revision read from the internal db.
     *
     * @return The new revision number.
     */
    protected long incrementRevision() {
        synchronized (this) {
            // Returns -1 without touching the settings while uninitialized, so a caller queuing a
            // task at that point gets revision -1.
            if (currentVersion == null) {
                return -1;
            } else {
                // The token is mutated in place, then the new uid and revision are written back to
                // the settings so a restart can resume from this revision.
                currentVersion.incrementRevision();
                getSettings().setSystemStateInformation(currentVersion.getStateId(), currentVersion.getRevision());
                configUpdateThroughput.mark();
                return currentVersion.getRevision();
            }
        }
    }

    /**
     * Sets the current local version. When the state id changes, the new id is stored to the local db and a forced
     * sync is requested.
     *
     * @param version The new version/uuid to begin tracking. Okay to pass null, a new token will be generated.
     */
    protected void updateVersion(VersionToken version) {
        synchronized (this) {
            getLogger().debugf("Updating version=%s", version);
            // A change counts as major when there was no prior version, when null is passed, or
            // when the tokens are not compatible; only major changes persist the uid and force a
            // full sync.
            boolean major = (currentVersion == null)
                    || (version == null)
                    || !currentVersion.compatible(version);

            // Null is replaced by a new token after the major flag is computed, so passing null
            // always forces a sync on a new state id.
            if (version == null) {
                version = VersionToken.newToken();
            }
            this.currentVersion = version;
            getSettings().setSystemStateInformation(version.getStateId(), version.getRevision());

            if (major) {
                // Store the new state id to the local db and request a forced sync.
                getLogger().debugf("Version has changed UUID");
                updateDbUid(version.getStateId());
                // Before init has set the controller, the forced sync request is skipped, although
                // the uid is still saved.
                if (controller != null) {
                    controller.requestForcedSync();
                }
            }
        }
    }

    /**
     * Blocking query to check whether a given revision matches our current revision.
     *
     * @param revision The revision to check.
     * @return true if the given revision matches the current revision, otherwise false.
     */
    protected boolean isCurrentRevision(long revision) {
        synchronized (this) {
            return (currentVersion != null) && (currentVersion.getRevision() == revision);
        }
    }

    /**
     * Blocking query to get the system configuration uid of the current version.
     *
     * @return The current system uid.
     */
    public String getSystemUid() {
        synchronized (this) {
            return (currentVersion == null) ? null : currentVersion.getStateId();
        }
    }

    @Override
    public void init(SyncController controller) {
        // The controller has to be assigned before initializeVersion runs, because updateVersion
        // may call it to request a forced sync.
        this.controller = controller;

        initializeVersion();
    }

    /**
     * Signal the controller to wake up and sync.
     */
    protected void requestSync() {
        if (controller != null) {
            controller.requestSync();
        }
    }

    @Override
    public void shutdown() {
        // These fields are cleared without the lock, so revision queries afterwards return -1 or
        // null.
        controller = null;
        currentVersion = null;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean isBidirectional() {
        return false;
    }

    @Override
    public boolean fullRequiresRestart() {
        // A full state transfer here is a gateway restore, so the receiving node has to restart to
        // apply it.
        return true;
    }

    @Override
    public VersionToken getVersion() {
        return currentVersion;
    }

    /**
     * Queues an update task to be forwarded to the backup. Not supported here; the master synchronizer overrides it.
     *
     * @param msg The message that encapsulates the update task to be forwarded to the backup.
     */
    public void queueUpdateTask(SRMessage msg) {
        throw new UnsupportedOperationException("Operation not supported on backup");
    }

    /**
     * Starts tracking a new configuration version, forcing a re-sync.
     */
    public abstract void forceConfigurationSync();

    /**
     * Basic functionality for master internal db synchronizer
     */
    public static class MasterInternalDbSynchronizer extends AbstractIdbSynchronizer {

        StateSyncManager configMgr;

        public MasterInternalDbSynchronizer(GatewayContext context, RedundancySettings settings) {
            super(context, settings);
            // set up the local data service area where we'll put our synchronization info
            File folder = GatewayUtils.getSubDir(getContext().getSystemManager().getDataDir(), "redundant_state");
            // When the folder cannot be created only an error is logged, and construction
            // continues with the same folder path.
            if ((!folder.exists()) && !folder.mkdir()) {
                getLogger().error("Cannot create folder for disk based synchronization task storage. "
                        + "Will use memory storage.");
            }

            // Disk based storage for the queued update tasks.
            String uid = getSettings().getSystemStateUID();
            // The task store is keyed by the uid from the settings at construction time;
            // updateVersion later passes each new uid to it.
            configMgr = new DiskSyncManager(getContext(), folder, uid, getSettings().getMaxDiskMB());
            logger.infof("Internal db synchronizer disk cache initialized. State id=%s", uid);
        }

        @Override
        public void init(SyncController controller) {
            super.init(controller);
            configMgr.startup();

        }

        @Override
        public void shutdown() {
            super.shutdown();
            configMgr.shutdown();
        }

        @Override
        protected void updateVersion(VersionToken version) {
            super.updateVersion(version);
            // A null version produces a new token inside the superclass, but that token is not
            // passed on to the task store here.
            if (version != null) {
                configMgr.updateUID(version.getStateId());
            }
        }

        @Override
        public void forceConfigurationSync() {
            getLogger().info("Initiating a forced configuration re-sync.");
            updateVersion(VersionToken.newToken());
        }

        /**
         * Request a partial state transfer from the current state to <code>version</code>.
         *
         * @param version The version of the state to transition from.
         * @return The configuration state changes between the current version and <code>version</code>.
         */
        public State<StateUpdateTaskList> pullPartial(VersionToken version) {
            getLogger().debugf("Executing partial sync for version: %s", version);
            StateUpdateTaskList ret = null;
            VersionToken newVersion;
            // Reading the version and the pending tasks under one lock keeps the returned version
            // matched to the returned tasks while queueUpdateTask adds tasks.
            synchronized (this) {
                newVersion = getVersion();
                ret = configMgr.getNextTasks(version.getRevision());

                // No pending tasks and the remote is already at our revision: nothing to send.
                if ((ret == null) && isCurrentRevision(version.getRevision())) {
                    return new State<StateUpdateTaskList>(null, newVersion);
                }
            }
            // When no tasks are available and the requested revision is not the current one, the
            // remote can't catch up incrementally and gets an out-of-date state.
            return (ret != null) ? new State<StateUpdateTaskList>(ret, newVersion)
                    : State.<StateUpdateTaskList>outOfDate();
        }

        /**
         * Request a restore of the full system. The backup gwbk is generated and streamed to the remote by a task
         * scheduled from this method.
         *
         * @return a State with good quality and no data.
         */
        @Override
        public State<Serializable> pullFull() {
            getLogger().debug("Scheduling push of full restore to backup.");
            // The backup is built and streamed asynchronously so this call returns right away with
            // Good quality and no data.
            getContext().getExecutionManager().executeOnce(this::streamRestore);
            return new State<Serializable>(QualityCode.Good);
        }

        /**
         * Sets up transfer of a system backup file to the backup node.
         */
        protected void streamRestore() {
            try {
                long start = System.currentTimeMillis();
                // The restore is always requested as data-only here.
                boolean full = false;

                getLogger().infoEvent(
                        "System restore initiated by backup node. System will provide a {} restore file.",
                        full ? "full" : "data-only");

                SystemStateRestoreInfo info = getBackupInfo(full);

                // The controller is assumed to be an InternalSyncController; any other type or a
                // null controller fails here, and the exception is caught and logged below.
                InternalSyncController internalController = (InternalSyncController) controller;
                RestoreInfo msg = new RestoreInfo(info.getSize(), info.getChecksum(), info.getUid());
                ((GatewayRedundancyService) internalController.getService()).streamGwbk(info.getFilePath(), msg);

                getLogger().debugf("System restore streamed in %s", FormatUtil.formatDurationSince(start));

                // Now delete the transferred backup file
                File xferFile = new File(info.getFilePath());
                // The temporary backup file is deleted only after a successful stream; if an
                // exception occurs it stays on disk.
                xferFile.delete();
            } catch (Exception e) {
                getLogger().error("Error sending system backup to other gateway.", e);
            }
        }

        /**
         * Queues an update task to be sent to the backup node and requests a sync.
         *
         * @param msg The message that encapsulates the update task to be forwarded to the backup.
         */
        @Override
        public void queueUpdateTask(SRMessage msg) {
            // Increment counter to get an ordered ID, then add task
            synchronized (this) {
                // The revision is incremented and the task is added under the same lock, so tasks
                // enter the store in revision order.
                StateUpdateTask task = new StateUpdateTask(incrementRevision(), msg);
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(String.format("Queuing update task to send to backup node. Current revision: %d, "
                            + "Queue Length: %d, Task: %s",
                            getCurrentRevision(), configMgr.getTaskCount(), task.toString()));
                }
                configMgr.addTask(task);
            }
            // The sync request is made outside the lock so that the controller wakes up without
            // holding this synchronizer.
            requestSync();
        }

        @Override
        public void applyFullState(State<Serializable> state) {
            throw new UnsupportedOperationException("Operation not supported on master");
        }

        @Override
        public void applyPartialState(State<StateUpdateTaskList> state) {
            throw new UnsupportedOperationException("Operation not supported on master");
        }

        /**
         * Creates a system backup for consumption by the backup node.
         *
         * @param fullRestore true for a full backup, false for a data-only backup.
         * @return the restore info, or null if the backup could not be created.
         */
        protected SystemStateRestoreInfo getBackupInfo(boolean fullRestore) {
            getLogger().info(String.format("Backup node has requested a %s restore.",
                    fullRestore ? "'full'" : "'data-only'"));
            SystemStateRestoreInfo ret = null;
            // A new state id is applied before the backup is generated, which persists the uid and
            // requests a forced sync; the restore info carries this uid so the backup will match
            // after the restore.
            VersionToken newVersion = VersionToken.newToken();
            updateVersion(newVersion);
            // The same fixed file name is used for every transfer, so a second transfer that
            // overlaps the first writes over it.
            File file = GatewayUtils.getSubFile(getContext().getSystemManager().getDataDir(), "__statetransfer.gwbk");
            try {
                BackupServlet.generateBackup(IgnitionGateway.get(), new FileOutputStream(file), fullRestore
                        ? BackupRestoreDelegate.BackupType.STANDARD : BackupRestoreDelegate.BackupType.DATA_ONLY);
            } catch (Exception e) {
                getLogger().error("Error creating system backup for state transfer.", e);
                // Returning null here causes a NullPointerException in streamRestore, which its
                // catch block logs.
                return null;
            }
            ret = new SystemStateRestoreInfo();
            try {
                ret.setChecksum(HexUtils.convert(SecurityUtils.md5(file)));
                ret.setSize(file.length());
                ret.setFilePath(file.getPath());
            } catch (Exception ex) {
                getLogger().error("Error preparing system state for transfer.", ex);
            }
            // The uid is set even when checksum, size or path failed to compute; getSize then
            // reports 0 if the path is unset.
            ret.setUid(newVersion.getStateId());
            return (ret);
        }
        
        /**
         * With forceNew the new uid is written to the database only; currentVersion and the
         * settings keep the old id.
         */
        public String getUid(boolean forceNew) {
            if(forceNew) {
                String newuid = UUID.randomUUID().toString();
                updateDbUid(newuid);
            }
            return getContext().getSystemProperties().getSystemUID();
        }
    }

    public static class BackupInternalDbSynchronizer extends AbstractIdbSynchronizer {

        /**
         * Processor that receives the updated configuration states.
         */
        ChannelMessageDispatcher dispatcher;

        public BackupInternalDbSynchronizer(
                GatewayContext context,
                ChannelMessageDispatcher dispatcher,
                RedundancySettings settings) {
            super(context, settings);
            this.dispatcher = dispatcher;
        }

        @Override
        public void forceConfigurationSync() {
            getLogger().infoEvent("Initiating a forced configuration re-sync");
            updateVersion(VersionToken.newToken());
        }

        protected Serializable dispatchTask(SRMessage msg) throws Exception {
            getLogger().tracef("Dispatching message: %s", msg);
            return dispatcher.dispatchMessage(msg);
        }

        /**
         * A partial state update will occur when the revisions of each system don't match. When this occurs, the
         * modification(s) will be received here and applied to the local Ignition Database All changes are defined by
         * the SRMessages stored in state.
         */
        @Override
        public void applyPartialState(State<StateUpdateTaskList> state) {
            getLogger().debugf("Received partial update: %s", state);
            try {
                StateUpdateTaskList tasks = state.getData();
                // Tasks run in list order; the first one that fails skips the rest and lands in
                // the catch block below.
                if ((tasks != null) && !tasks.isEmpty()) {
                    getLogger().debugf("Executing %d config state update messages, starting at revision %s",
                            tasks.size(), tasks.get(0).getRevision());
                    for (StateUpdateTask task : tasks) {
                        dispatchTask((SRMessage) task.getPayload());
                    }
                } else {
                    getLogger().debugf("... ignoring, nothing to do.");
                }
                // Only after every task has succeeded does the backup adopt the master's version,
                // so a later pull continues from that revision.
                updateVersion(state.getVersion());
            } catch (Exception e) {
                getLogger().error(
                        "Redundant state update task failed. This could indicate a problem in "
                                + "synchronization between the master and backup node.",
                        e);
                // Passing null produces a new state id, which makes the version mismatch the
                // master and forces a full re-sync.
                updateVersion(null);
            }
        }

        @Override
        public void applyFullState(State<Serializable> state) {
            getLogger().debug("A full restore will occur. Backup will receive the restore file shortly.");
        }

        @Override
        public State<StateUpdateTaskList> pullPartial(VersionToken version) {
            throw new UnsupportedOperationException("Operation not supported on backup");
        }

        @Override
        public State<Serializable> pullFull() {
            throw new UnsupportedOperationException("Operation not supported on backup");
        }
    }

    /**
     * Helper struct to encapsulate what the remote needs to perform a full restore.
     */
    public class SystemStateRestoreInfo {

        private String filePath;
        private String uid;
        private String checksum;
        private long size;

        public SystemStateRestoreInfo() {
            super();
        }

        public SystemStateRestoreInfo(String filePath, String checksum, long size) {
            this();
            this.filePath = filePath;
            this.checksum = checksum;
            this.size = size;
        }

        public String getChecksum() {
            return checksum;
        }

        public void setChecksum(String checksum) {
            this.checksum = checksum;
        }

        public long getSize() {
            // Size is reported as 0 whenever no file path has been set, no matter what value was
            // assigned.
            return (filePath == null) ? 0 : size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }
}
