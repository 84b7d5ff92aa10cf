/*
 * Runs registered Syncable processes on the gateway's execution manager and keeps, per syncable
 * key, the id each has synced up to. setup must run first: it stores the context, updates the
 * schema for SyncIdRecord and EdgeSyncSettingsRecord, ensures settings row 0 exists, and runs
 * EdgeHistorySettingsUpgrader. On Edge it also adds a listener that asks every runner to
 * reschedule. register wraps each syncable in a SyncableRunner under the "Sync Manager" group.
 * Each run checks the settings and schedule, then syncs from the tracked id and stores the next id
 * on success.
 */
package com.garvozo.ignition.gateway.sync;

import com.garvozo.ignition.common.execution.SchedulingController;
import com.garvozo.ignition.common.execution.SelfSchedulingRunnable;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.gan.sync.EdgeSyncSettingsRecord;
import com.garvozo.ignition.gateway.gan.sync.SyncResult;
import com.garvozo.ignition.gateway.gan.sync.SyncSettings;
import com.garvozo.ignition.gateway.gan.sync.Syncable;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

public class SyncManagerImpl extends AbstractLifecycle implements SyncManager {

    private GatewayContext context;

    /**
     * Keyed by syncable key; the same key names the execution manager entry and the tracker's
     * SyncIdRecord row.
     */
    private final Map<String, SyncableRunner> syncables = new HashMap<>();

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("sync.SyncManager");

    @Override
    public void setup(GatewayContext context) throws Exception {
        this.context = context;

        // Tables are brought up to date before the default settings row is created and before the
        // upgrader writes into it.
        context.getSchemaUpdater().updatePersistentRecords(SyncIdRecord.META);
        context.getSchemaUpdater().updatePersistentRecords(EdgeSyncSettingsRecord.META);
        EdgeSyncSettingsRecord defaultSettings = context.getPersistenceInterface().createNew(EdgeSyncSettingsRecord.META);
        defaultSettings.setLong(EdgeSyncSettingsRecord.Id, 0L);
        context.getSchemaUpdater().ensureRecordExists(defaultSettings);

        // The upgrader runs after row 0 is ensured, because its UPDATE targets id 0 and changes
        // nothing when that row is missing.
        context.getSchemaUpdater().updateSchema("", List.of(
            new EdgeHistorySettingsUpgrader()
        ));

        // Register a listener to notify registered synchronization processes to reschedule
        // themselves when the configuration changes.
        if (PlatformEdition.isEdge()) {
            EdgeSyncSettingsRecord.META.addRecordListener(new RecordListenerAdapter<>() {
                @Override
                public void recordUpdated(EdgeSyncSettingsRecord record) {
                    // Any update to a settings record reaches every registered runner; a runner
                    // with no controller yet ignores the request.
                    syncables.values().forEach(SyncableRunner::requestExecution);
                }
            });
        }
    }

    @Override
    protected void onStartup() {
        // do nothing.
    }

    @Override
    public boolean register(@Nonnull Syncable syncable) {
        Objects.requireNonNull(syncable);

        String key = syncable.getKey();
        // isBlank rejects null, empty and whitespace-only keys such as "  ".
        if (StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("Illegal definition: key must not be blank");
        }

        // The runner, and with it the tracker lookup, is built before the duplicate check; for a
        // duplicate key getOrCreate returns the cached tracker and the new runner is dropped.
        SyncableRunner newRunner = new SyncableRunner(context, syncable);
        // putIfAbsent keeps the first runner and returns null only for a new key, so only a new
        // key is registered with the execution manager.
        SyncableRunner existingRunner = syncables.putIfAbsent(syncable.getKey(), newRunner);
        if (existingRunner == null) {
            context.getExecutionManager().register("Sync Manager", key, newRunner);
            return true;
        }

        LOG.debugf("Tried to register duplicate syncable %s", syncable.getKey());
        return false;
    }

    @Override
    public void deregister(@Nonnull  Syncable syncable) {
        Objects.requireNonNull(syncable);

        // Removal goes by key alone; the cached tracker and its stored sync id remain, so
        // registering the key again resumes from the stored id.
        syncables.remove(syncable.getKey());
        context.getExecutionManager().unRegister("Sync Manager", syncable.getKey());
    }

    @Override
    protected void onShutdown() {
        // The whole group is unregistered before the runner map is cleared; trackers keep their
        // stored ids.
        context.getExecutionManager().unRegisterAll("Sync Manager");
        syncables.clear();
    }

    private static class SyncableRunner implements SelfSchedulingRunnable {

        private final Syncable syncable;
        private SchedulingController controller;
        private final LoggerEx log;

        /**
         * Taken from the static cache, so it is shared with any other runner built for the same
         * key.
         */
        private InternalDbSyncIdTracker tracker;


        SyncableRunner(GatewayContext context, Syncable syncable) {
            this.syncable = syncable;

            log = LoggerEx.newBuilder()
                .mdcContext("syncable", syncable.getKey())
                .build("sync.SyncableRunner");

            tracker = InternalDbSyncIdTracker.getOrCreate(context, syncable.getKey());
        }

        @Override
        public long getNextExecDelayMillis() {
            // The delay is read from the current settings on each call, so a changed frequency is
            // used the next time this is called.
            return syncable.getSyncSettings().getExecutionDelayMS();
        }

        @Override
        public void setController(SchedulingController controller) {
            // Supplied by the execution manager; until it is set, requestExecution does nothing.
            this.controller = controller;
        }

        void requestExecution() {
            if (controller != null) {
                controller.requestReschedule(this);
                log.debug("Manually requested execution");
            }
        }

        @Override
        public void run() {
            SyncSettings syncSettings = syncable.getSyncSettings();

            if (syncSettings.isEnabled()) {

                if (syncSettings.isScheduleEnabled()) {

                    // A schedule that can't be parsed is reported and no sync runs on this pass;
                    // the runner keeps executing at the base rate.
                    Timeline schedule = syncSettings.getSchedule();
                    if (schedule == null) {
                        LogUtil.logOncePerMinute(log, Level.WARN,
                            String.format("Unable to parse sync schedule - execution will continue at base rate %sms",
                                syncable.getSyncSettings().getExecutionDelayMS()));
                    } else {

                        // The current time is converted to the timeline's own style before the
                        // coverage check.
                        if (schedule.covered(schedule.getStyle().toLongForStyle(System.currentTimeMillis()))) {

                            sync();
                        } else {
                            log.trace("Skipping execution, not covered by schedule");
                        }
                    }

                } else {

                    sync();
                }

            } else {

                log.trace("Skipping execution, sync settings are not enabled.");

            }
        }

        /**
         * Reads the tracked id, asks the syncable how much data lies past it, and syncs only when
         * the count is positive. If the last id is 100 and the syncable reports next id 105, then
         * 105 is stored and the next run starts from 105.
         */
        private void sync() {
            long lastSyncId = tracker.getLastSyncId();
            log.tracef("Last sync ID: %s", lastSyncId);
            int syncableData = syncable.getSyncableCount(lastSyncId);

            // A count of zero or less skips the sync call and leaves the tracked id unchanged.
            if (syncableData > 0) {
                SyncResult result = syncable.sync(lastSyncId);
                if (result.getResult().isGood()) {
                    log.debugf("Attempted to sync %s value(s) starting from syncid %s, syncable requested sync ID be adjusted to %s",
                        syncableData,
                        lastSyncId,
                        result.getNextId());
                    // Only a good result advances the stored id; on failure the old id stays, so a
                    // later run starts from the same point.
                    tracker.setLastSyncId(result.getNextId());
                } else {
                    log.debugf("Did not update last sync ID to %s - syncable reported failure: %s", lastSyncId, result.getResult().getDiagnosticMessage());
                }
            } else {
                log.tracef("Did not run sync - Syncable reported nothing to sync for id %s", lastSyncId);
            }
        }
    }
}
