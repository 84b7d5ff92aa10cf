/*
 * Runs registered syncables on the execution manager, each wrapped in a runner that fires on the
 * delay from its sync settings. register stores the syncable and its runner in a map by key and
 * registers the runner under the "Sync Manager" group; deregister and shutdown remove both. setup
 * must run before startup, because it stores the context and, on Edge, builds the settings handler
 * that startup starts. Each run syncs only on the active redundancy node and, if a schedule is
 * enabled, only inside it, then advances the stored sync id after a good result.
 */
package com.garvozo.ignition.gateway.sync;

import com.garvozo.ignition.common.execution.SchedulingController;
import com.garvozo.ignition.common.execution.SelfSchedulingRunnable;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.edgesync.config.EdgeRemoteSyncSettings;
import com.garvozo.ignition.gateway.gan.sync.SyncResult;
import com.garvozo.ignition.gateway.gan.sync.SyncSettings;
import com.garvozo.ignition.gateway.gan.sync.Syncable;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;

public class SyncManagerImpl extends AbstractLifecycle implements SyncManager {

    private GatewayContext context;

    /**
     * Keyed by the syncable's key at registration time; keeping the runner next to its syncable
     * lets runSyncables reach every runner.
     */
    private final Map<String, Pair<Syncable, SyncableRunner>> syncables = new HashMap<>();

    private static class SyncableRunner implements SelfSchedulingRunnable {
        private final Syncable syncable;
        private final GatewayContext context;
        private final LoggerEx log;
        private SchedulingController controller;
        /**
         * Set only when run catches InterruptedException and never reset, so isCanceled stays true
         * from then on.
         */
        private boolean canceled = false;

        SyncableRunner(Syncable syncable, GatewayContext context) {
            this.syncable = syncable;
            this.context = context;

            this.log = LoggerEx.newBuilder()
                .mdcContext("syncable", syncable.getKey())
                .build("sync.SyncableRunner");
        }

        /**
         * Read from the syncable's current settings on every call rather than stored, so a changed
         * delay applies the next time it is asked for.
         */
        public long getNextExecDelayMillis() {
            return syncable.getSyncSettings().getExecutionDelayMS();
        }

        public void setController(SchedulingController controller) {
            this.controller = controller;
        }

        public boolean isCanceled() {
            return canceled;
        }

        // Note: Requesting execution and then also being on a schedule may cause the execution to run less often than configured.
        // This will happen if manual execution happens to fire between available schedule ranges. It essentially resets the allowed
        // schedule and so must wait until the next scheduled window.
        void requestExecution() {
            // The controller stays null until one is supplied through setController, so a request
            // made before then is dropped without logging.
            if (controller != null) {
                controller.requestReschedule(this);
                log.debug("Manually requested execution");
            }
        }

        public void run() {
            // On a node that is not active, every run returns here without reading settings or
            // sync ids.
            if (!context.getRedundancyManager().isActive()) {
                log.tracef("Skipping sync for '%s' - node is not active", syncable.getKey());
                return;
            }

            try {
                SyncSettings syncSettings = syncable.getSyncSettings();
                if (syncSettings.isScheduleEnabled()) {
                    Timeline schedule = syncSettings.getSchedule();

                    // When the schedule is null, this pass only logs a warning, at most once a
                    // minute, and does not sync.
                    if (schedule == null) {
                        // Log schedule parse error once a minute.
                        LogUtil.logOncePerMinute(log, Level.WARN,
                            String.format("Unable to parse sync schedule - execution will continue at base rate %sms", syncable.getSyncSettings().getExecutionDelayMS()));
                    } else if (schedule.covered(schedule.getStyle().toLongForStyle(System.currentTimeMillis()))) {
                        // The current time is converted with the schedule's own style before the
                        // coverage check.
                        sync();
                    } else {
                        log.trace("Skipping execution, not covered by schedule");
                    }
                } else {
                    sync();
                }
            } catch (InterruptedException ie) {
                log.debugf("Execution of task for Syncable '%s' was interrupted! Likely due to unregistering of task...", syncable.getKey(), ie);
                canceled = true;
            } catch (Exception e) {
                log.errorf("Unable to complete syncing task for Syncable '%s'", syncable.getKey(), e);
            }
        }

        private void sync() throws Exception {
            long lastSyncId = syncable.getLastSyncId();
            log.tracef("Last sync ID: %s", lastSyncId);

            // When the count is zero or negative, nothing is synced and the stored id is left
            // untouched.
            final int syncableData = syncable.getSyncableCount(lastSyncId);
            if (syncableData > 0) {
                SyncResult result = syncable.sync(lastSyncId);
                if (result.getResult().isGood()) {
                    log.debugf("Attempted to sync %s value(s) starting from syncid %s, syncable requested sync ID be adjusted to %s",
                            syncableData, lastSyncId, result.getNextId());
                    // The new id comes from the result, not from adding the count: for example, a
                    // last id of 100 with 5 values and a result next id of 105 stores 105, and the
                    // next run starts there.
                    syncable.setLastSyncId(result.getNextId());
                } else {
                    // A failed result leaves the stored id as it was, so the next run retries from
                    // the same id.
                    log.debugf("Did not update last sync ID to %s - syncable reported failure: %s", lastSyncId, result.getResult().getDiagnosticMessage());
                }
            } else {
                log.tracef("Did not run sync - Syncable reported nothing to sync for id %s", lastSyncId);
            }
        }
    }

    static final LoggerEx LOG = LoggerEx.newBuilder().build("sync.SyncManager");
    /**
     * Stays null except on Edge, where setup builds it; onStartup and onShutdown touch it only on
     * Edge.
     */
    private SingletonResourceHandler<EdgeRemoteSyncSettings> edgeRemoteSyncSettingsHandler = null;

    public void setup(IgnitionGateway context) throws Exception {
        this.context = context;

        if (PlatformEdition.isEdge()) {
            // Monitor sync settings
            context.getConfigurationManager().getResourceTypeMetaRegistry().register(EdgeRemoteSyncSettings.META);
            // Any change to the Edge remote sync settings calls runSyncables, which asks every
            // registered runner for a reschedule.
            edgeRemoteSyncSettingsHandler = SingletonResourceHandler.newBuilder(EdgeRemoteSyncSettings.META)
                    .configurationManager(context.getConfigurationManager())
                    .onChange(ignored -> runSyncables())
                    .build();
        }
    }

    private void runSyncables() {
        syncables.values().forEach(s -> s.getRight().requestExecution());
    }

    @Override
    protected void onStartup() {
        if (PlatformEdition.isEdge()) {
            edgeRemoteSyncSettingsHandler.startup();
        }
    }

    @Override
    public boolean register(@NonNull Syncable syncable) {
        Objects.requireNonNull(syncable);

        final String key = syncable.getKey();
        // The key is both the map key and the task name in the execution manager, so a blank key
        // is refused before anything is registered.
        if (StringUtils.isBlank(key)) {
            throw new IllegalArgumentException("Illegal definition: key must not be blank");
        }

        // The runner is built even when the key is already taken; in that case it is dropped
        // unused.
        SyncableRunner newRunner = new SyncableRunner(syncable, context);

        // Put the new runner only if there isn't an old
        Pair<Syncable, SyncableRunner> existingSyncable = syncables.putIfAbsent(syncable.getKey(),  Pair.of(syncable, newRunner));

        // A duplicate key keeps the first syncable and its runner, leaves the execution manager
        // untouched, and returns false.
        if (existingSyncable == null) { // Succeeded in adding new runner
            context.getExecutionManager().register("Sync Manager", key, newRunner);
            return true;
        } else {
            LOG.debugf("Tried to register duplicate syncable %s", syncable.getKey());
            return false;
        }
    }

    @Override
    public void deregister(@NonNull Syncable syncable) {
        Objects.requireNonNull(syncable);

        // Remove the syncable together with its runner
        syncables.remove(syncable.getKey());

        // The unregister call runs even when the key was not in the map.
        context.getExecutionManager().unRegister("Sync Manager", syncable.getKey());
    }

    @Override
    protected void onShutdown() {
        if (PlatformEdition.isEdge()) {
            edgeRemoteSyncSettingsHandler.shutdown();
        }

        // Every runner in the group is unregistered first, then the map is emptied.
        context.getExecutionManager().unRegisterAll("Sync Manager");
        syncables.clear();
    }

    @Override
    public Syncable getSyncable(@NonNull String key) {
        Objects.requireNonNull(key);
        // Don't count on key to find synable here. Something may be registered under a different key than the syncable returns

        return syncables.get(key) == null
            ? null
            : syncables.get(key).getLeft();
    }

    @Override
    public List<Syncable> getSyncables() {
        // Each call returns a new list built from the map values, so adding to it or removing from
        // it leaves the registrations unchanged.
        return syncables.values().stream()
            .map(Pair::getLeft)
            .collect(Collectors.toList());
    }
}
