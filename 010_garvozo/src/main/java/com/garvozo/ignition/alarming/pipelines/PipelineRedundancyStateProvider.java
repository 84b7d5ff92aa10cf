package com.garvozo.ignition.alarming.pipelines;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.common.BasicMetricValue;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancyDiff;
import com.garvozo.ignition.gateway.redundancy.types.BasicRedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyChangeOp;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyDiff;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySignature;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySyncException;
import com.garvozo.ignition.gateway.redundancy.types.SnapshotStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.ignition.gateway.redundancy.util.AlarmSerializationUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Replicates pipeline process state runtime data.
 */
public class PipelineRedundancyStateProvider extends SnapshotStateProvider<PipelineRedundancyStateProvider.StateUpdate> {

    /**
     * System ID of this redundancy state provider.
     */
    public static final String REDUNDANCY_SYSID = "alarm-notification";

    /**
     * This metric ID uses the REDUNDANCY_SYSID as a second ID value. Dynamic registration at runtime for the queue size
     * gauge.
     */
    public static final String METRIC_ID = "redundancy.runtime-updates." + REDUNDANCY_SYSID
        + ".pendingUpdates";

    // Queued update rate meter
    private static final String METRIC_QUEUED_UPDATE_RATE =
        "redundancy.runtime-updates." + REDUNDANCY_SYSID + ".queuedUpdatesPerSec";

    private static final String METRIC_DISPATCHED_UPDATE_RATE =
        "redundancy.runtime-updates." + REDUNDANCY_SYSID + ".dispatchedUpdatesPerSec";

    private static final String FRIENDLY_NAME = BundleUtil.i18n("alarm.redundancy.metrics.alarmNotification.sysName");

    private final LoggerEx log = LoggerEx.newBuilder()
        .mdcContext("redundant-provider", REDUNDANCY_SYSID)
        .build("alarm.PipelineManager.RedundancyStateProvider");

    private final LoggerEx digestLogger = log.createSubLogger("DigestBuilder");

    private final BasicMetricValue mvPendingUpdates =
        new BasicMetricValue("redundancy.metrics." + REDUNDANCY_SYSID + ".pendingUpdates",
            "redundancy.metrics.units.pendingUpdates");

    private final BasicMetricValue mvQueuedUpdatesPerSec =
        new BasicMetricValue("redundancy.metrics." + REDUNDANCY_SYSID + ".queuedUpdatesPerSec",
            "redundancy.metrics.units.queuedUpdatesPerSec");

    private final BasicMetricValue mvDispatchedUpdatesPerSec =
        new BasicMetricValue("redundancy.metrics." + REDUNDANCY_SYSID + ".dispatchedUpdatesPerSec",
            "redundancy.metrics.units.dispatchedUpdatesPerSec");

    private Gauge<Integer> queueSize;
    private Meter queuedUpdateThroughput;
    private Meter dispatchedUpdateThroughput;

    /**
     * This map is a cache of all alarms for each active pipeline. The key is the path to the pipeline
     * holding alarms and the collection in the value is the alarm events.
     */
    private final ArrayListMultimap<QualifiedPath, BasicAlarmEvent> alarmIdsByPipeline = ArrayListMultimap.create();

    /**
     * This queue contains notifications for added alarm events by pipeline. The list is maintained as
     * a means of batching up all the alarm events that have been added during a given period.
     */
    private final List<StateUpdate> pendingAddUpdates = new LinkedList<>();

    /**
     * This queue contains notifications for removed alarm events by pipeline. The list is maintained as
     * a means of batching up all the alarm events that have been removed during a given period.
     */
    private final List<StateUpdate> pendingRemoveUpdates = new LinkedList<>();

    /**
     * Flag indicating that a full pull is needed during the next partial pull.
     */
    private volatile boolean fullPullNeeded = false;

    /**
     * Lock on accessing the state. Used to gate access to the {@code alarmIdsByPipeline} and lists
     * holding pending updates.
     */
    private final Lock stateLock = new ReentrantLock();

    public PipelineRedundancyStateProvider(GatewayContext context) {
        super(context, REDUNDANCY_SYSID);
        // Metrics left over from an earlier instance are removed first so the new gauge and meters
        // report this instance's queues instead of the stale ones.
        MetricRegistry registry =  context.getMetricRegistry();
        registry.remove(METRIC_ID);
        final MetricBuilder metricBuilder = MetricBuilder.newBuilder().registry(registry);

        queueSize = metricBuilder.name(METRIC_ID)
            .units(FRIENDLY_NAME)
            .getOrAddGauge(() -> pendingAddUpdates.size() + pendingRemoveUpdates.size());

        registry.remove(METRIC_QUEUED_UPDATE_RATE);
        queuedUpdateThroughput = registry.meter(METRIC_QUEUED_UPDATE_RATE);

        registry.remove(METRIC_DISPATCHED_UPDATE_RATE);
        dispatchedUpdateThroughput = registry.meter(METRIC_DISPATCHED_UPDATE_RATE);
    }

    @Override
    protected LoggerEx createLogger() {
        return log;
    }

    /**
     * Overrides to ensure this state provider's data is sync'd bi-directionally.
     * @return true in this implementation.
     */
    @Override
    public boolean isBidirectional() {
        return true;
    }

    /**
     * Overrides in order to initialize an empty snapshot generator.
     * @return true in this implementation.
     */
    @Override
    public boolean supportsEmptySnapshots() {
        return true;
    }

    @Override
    protected boolean hasChanges() {
        return (!pendingAddUpdates.isEmpty() || !pendingRemoveUpdates.isEmpty());
    }

    /**
     * Queues up an add notification to be broadcast out on the next rate interval.
     * @param pipelinePath Path to the pipeline that generated the alarm event.
     * @param alarmEvent Alarm event to be added.
     */
    public void addAlarmEvent(final QualifiedPath pipelinePath, final AlarmEvent alarmEvent) {
        // Only queue and update if the redundancy online state is active.
        if (getContext().getRedundancyManager().isActive()) {
            try {
                stateLock.lock();
                // The cache and the pending queue each hold their own copy of the event, so
                // changes to one never show up in the other or in the caller's event.
                final BasicAlarmEvent copy = new BasicAlarmEvent(alarmEvent);
                alarmIdsByPipeline.put(pipelinePath, copy);
                pendingAddUpdates.add(StateUpdate.createAddUpdate(pipelinePath, new BasicAlarmEvent(alarmEvent)));
                queuedUpdateThroughput.mark();
            } finally {
                stateLock.unlock();
            }
            // Signalled after the lock is released so the sync machinery never waits while holding
            // the state lock.
            setNewDataAvailable();
        }
    }

    /**
     * Queues up a removal notification to be broadcast out on the next rate interval.
     * @param pipelinePath Path to the pipeline that generated the alarm event.
     * @param alarmEvent Alarm event to be removed.
     */
    public void removeAlarmEvent(final QualifiedPath pipelinePath, final AlarmEvent alarmEvent) {
        // Only queue and update if the redundancy online state is active.
        if (getContext().getRedundancyManager().isActive()) {
            try {
                stateLock.lock();
                // The removal is matched by alarm id, not by object identity, because the cached
                // entry is a copy. If nothing matches, the cache is left as is and a remove update
                // is still queued.
                alarmIdsByPipeline.get(pipelinePath).removeIf(theEvent -> alarmEvent.getId().equals(theEvent.getId()));
                pendingRemoveUpdates.add(StateUpdate.createRemoveUpdate(pipelinePath, new BasicAlarmEvent(alarmEvent)));
                queuedUpdateThroughput.mark();
            } finally {
                stateLock.unlock();
            }
            setNewDataAvailable();
        }
    }

    /**
     * Returns the given pipeline process state's runtime data in an immutable state.
     */
    public ImmutableMultimap<QualifiedPath, BasicAlarmEvent> getRuntimeState() {
        try {
            stateLock.lock();
            // A copy is returned so callers can iterate it without holding the lock and without
            // seeing later changes.
            return ImmutableListMultimap.copyOf(alarmIdsByPipeline);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Calculates a diff if a full pull is needed by this subsystem provider.
     *
     * @param remoteSnapshot the snapshot to compare to
     * @return a State object detailing the diff that was calculated
     * @throws RedundancySyncException
     */
    @Override
    public State<RedundancyDiff> pullFull(RedundancySnapshot remoteSnapshot) throws RedundancySyncException {
        // Get a version we'll use for this current partial diff so we can avoid losing new data as it comes in
        // while we're serializing all previous data to the backup
        VersionToken newVersion = VersionToken.newToken();
        getLogger().debugf("Providing full alarm notification pipeline state for redundancy. Version=%s", newVersion);
        BasicRedundancyDiff diff;
        try {
            stateLock.lock();
            // Forces regeneration so the diff is built from the current cache rather than a stale
            // saved snapshot.
            RedundancySnapshot newLocalSnapshot = getSnapshot(true);
            diff = calculateDiff(newLocalSnapshot, remoteSnapshot);
            if (getLogger().isTraceEnabled()) {
                getLogger().tracef("Providing full alarm pipeline diff for redundancy. Version=%s, diff=%s",
                    newVersion, diff);
            } else if (getLogger().isDebugEnabled()) {
                getLogger().debugf("Providing full alarm pipeline diff for redundancy. Version=%s, diff=%d entries",
                    newVersion, diff.getChangeOps().size());
            }
            // Set a new version token since this is a full pull operation; don't send
            // partial updates until both servers have the same data
            this.pendingAddUpdates.clear();
            this.pendingRemoveUpdates.clear();
            this.fullPullNeeded = false;
            super.setVersion(newVersion);
        } finally {
            stateLock.unlock();
        }
        return new State<>(diff, newVersion);
    }

    /**
     * Creates a diff object with all of the changes to this device since the last full or partial pull was performed
     *
     * @param version     the signature version to use to check for the latest modifications
     * @param remoteSnapshot the snapshot to compare to
     * @return A state object that wraps the diff up for sending to the other server
     * @throws RedundancySyncException If there is an error generating a diff for any of the objects
     */
    @Override
    public State<RedundancyDiff> pullPartial(VersionToken version, RedundancySnapshot remoteSnapshot)
        throws RedundancySyncException {
        // For partial pulls, we'll only send changes that occurred since the last pull.
        if (fullPullNeeded) {
            getLogger().debugf("Full transfer of notification pipeline state is needed, will not return pipeline updates.");
            return State.outOfDateFullPullPending();
        }

        // If the remote snapshot is signed, the partner is most likely out of sync and needs a full pull.
        final BasicRedundancySnapshot signedSnapshot = (BasicRedundancySnapshot) remoteSnapshot;
        // A non-empty remote snapshot means the partner sent full signatures rather than asking
        // for increments, so the partial path is abandoned and a complete diff is returned.
        if (!signedSnapshot.isEmptySnapshot()) {
            getLogger().debug("Remote sent a fully populated snapshot. Will execute full pull and return a complete diff");
            return pullFull(remoteSnapshot);
        }

        // This is an empty snapshot signature collection.
        final BasicRedundancySnapshot localSnapshot;
        final List<RedundancyChangeOp> changeOps;
        try {
            // Get the stored local snapshot before we make any more modifications to it so that we have
            // an unchanged copy to work with.
            localSnapshot = (BasicRedundancySnapshot) getPreviousSavedSnapshot();
            // The saved snapshot is read before the lock is taken. The signature changes below are
            // applied to that same object, which is saved again once the pending lists have been
            // turned into change ops.
            stateLock.lock();
            if (getLogger().isTraceEnabled()) {
                getLogger().tracef("Providing alarm pipeline notification updates for version %s: " +
                    "events added: '%s', events removed: '%s'", version, pendingAddUpdates,
                    pendingRemoveUpdates);
            } else if (getLogger().isDebugEnabled()) {
                getLogger().debugf("Providing alarm pipeline notification updates for version %s: " +
                        "%d event(s) added, %d event(s) removed", version,
                    pendingAddUpdates.size(), pendingRemoveUpdates.size());
            }
            changeOps = generatePartialSnapshotSignatures(localSnapshot, pendingAddUpdates, pendingRemoveUpdates);

            // Save the update snapshot.
            saveSnapshot(localSnapshot);

            // The queues are cleared only after their contents have become change ops, so an
            // update queued later is held for the next partial pull.
            this.pendingAddUpdates.clear();
            this.pendingRemoveUpdates.clear();
        } finally {
            stateLock.unlock();
        }

        final BasicRedundancyDiff diff = new BasicRedundancyDiff(changeOps,
            localSnapshot.calculateSnapshotDigest(REDUNDANCY_SYSID));
        // Counts change ops after add/remove pairs have cancelled out, so this can be lower than
        // the queued rate for the same period.
        dispatchedUpdateThroughput.mark(changeOps.size());
        getLogger().debugf("Dispatching diff with %d operation(s)", diff.getChangeOps().size());
        // The returned token reuses the caller's state id, so the version only changes on a full
        // pull.
        return new State<>(diff, new VersionToken(version.getStateId()));
    }

    /**
     * Applies the given full diff to this subsystem. Used on the backup system
     *
     * @param state the diff to apply
     * @throws RedundancySyncException If there is an error applying a diff to any of the objects
     */
    @Override
    public void applyFullState(State<RedundancyDiff> state) throws RedundancySyncException {
        getLogger().debugf("Received full alarm notification pipeline state for redundancy. Version=%s", state.getVersion());
        try {
            stateLock.lock();
            // The cache and queues are emptied before the diff is applied. Create ops then rebuild
            // the cache from the active server's view alone, with no leftover local entries.
            alarmIdsByPipeline.clear();
            // Applying full state means we have a completely new view of what the active server
            // has and we need to completely overwrite our local view to match the active.
            pendingAddUpdates.clear();
            pendingRemoveUpdates.clear();
            // The diff is applied to the previously saved snapshot and the result is saved, so the
            // next partial diff is compared against the state just received.
            final RedundancySnapshot updatedSnapshot = applyDiff(getPreviousSavedSnapshot(), state.getData());
            saveSnapshot(updatedSnapshot);
            setVersion(new VersionToken(state.getVersion().getStateId()));
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Applies the given partial diff to this subsystem. Used on the backup system.
     * @param state the diff to apply
     * @throws RedundancySyncException If there is an error applying a diff to any of the objects
     */
    @Override
    public void applyPartialState(State<RedundancyDiff> state) throws RedundancySyncException {
        try {
            stateLock.lock();
            final RedundancyDiff diff = state.getData();
            if (!diff.getChangeOps().isEmpty()) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debugf("Received %d alarm pipeline updates for version %s",
                        diff.getChangeOps().size(), state.getVersion());
                }
                // Unlike the full apply, the cache is not cleared here; the diff's creates and
                // deletes are applied on top of the existing entries.
                applyDiff(getPreviousSavedSnapshot(), diff);
            } else {
                getLogger().debugf("Received alarm pipeline update for version %s, no changes reported in diff.",
                    state.getVersion());
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public String getFriendlyName() {
        return FRIENDLY_NAME;
    }

    /**
     * Appends this state provider's metrics for redundancy.
     * @param metrics The list of metrics being added.
     */
    @Override
    public void appendMetrics(List<MetricValue> metrics) {
        // Reports the combined size of the two queues along with the one-minute rates of updates
        // queued and updates dispatched.
        metrics.add(mvPendingUpdates.updateValue(queueSize.getValue()));
        metrics.add(mvQueuedUpdatesPerSec.updateValue(queuedUpdateThroughput.getOneMinuteRate()));
        metrics.add(mvDispatchedUpdatesPerSec.updateValue(dispatchedUpdateThroughput.getOneMinuteRate()));
    }

    /**
     * Provides the current state of this system.
     *
     * @return The current data state of the subsystem.
     */
    @Override
    public RedundancySnapshot getSnapshot(boolean snapshotRegenerationRequired) {
        RedundancySnapshot savedSnapshot = getSavedSnapshot();
        // A snapshot is rebuilt when one is requested or none has been saved yet. The multimap is
        // flattened into plain lists first so the signature generator gets a fixed picture of the
        // cache.
        if (snapshotRegenerationRequired || savedSnapshot == null) {
            final long start = System.currentTimeMillis();
            // Construct the equivalent mapping.
            final Map<QualifiedPath, List<BasicAlarmEvent>> flatMap = new HashMap<>();
            for (final QualifiedPath key : alarmIdsByPipeline.keySet()) {
                flatMap.put(key, new ArrayList<>(alarmIdsByPipeline.get(key)));
            }
            BasicRedundancySnapshot snapshot = generateSnapshotSignatures(flatMap);
            saveSnapshot(snapshot);
            getLogger().debugf("Generated local alarm pipeline snapshot with %d signatures in '%s'",
                snapshot.getSignatures().size(), FormatUtil.formatDurationSince(start));
            savedSnapshot = snapshot;
        }
        return savedSnapshot;
    }

    private BasicRedundancySnapshot generateSnapshotSignatures(Map<QualifiedPath, List<BasicAlarmEvent>> map) {
        final BasicRedundancySnapshot localSnapshot = new BasicRedundancySnapshot(false /* Not an empty snapshot */);
        // Prime this snapshot with the alarm events in the pipeline.
        final DigestBuilder digestBuilder = DigestBuilder.sha256();

        for (Map.Entry<QualifiedPath, List<BasicAlarmEvent>> entry : map.entrySet()) {
            List<BasicAlarmEvent> events = entry.getValue();
            for (BasicAlarmEvent event : events) {
                digestBuilder.update(AlarmSerializationUtil.generateAlarmDigest(event, digestLogger));
                // Add a signature for this alarm event to the snapshot so we have a record
                // of its current view on the active server.
                localSnapshot.addSignature(new RedundancySignature(event.getId(),
                    ImmutableBytes.copyOf(digestBuilder.build())));
                if (getLogger().isTraceEnabled()) {
                    getLogger().tracef("Generating snapshot: added snapshot id '%s' and value %s",
                        event.getId(), event);
                }
            }
        }
        return localSnapshot;
    }

    /**
     * Using the supplied collection of add and remove updates in combination with the
     * saved local snapshot, generate change ops that represent the alarm changes this
     * pipeline has experienced.
     *
     * @param localSnapshot  Local snapshot to update.
     * @param addUpdates Collection of queued pipeline add alarm state updates since the last
     *                   update was sent out.
     * @param removeUpdates Collection of queued pipeline remove alarm state updates since the
     *                      last update was sent out.
     *
     * @return List of change ops representing the collected adds and removes.
     */
    private List<RedundancyChangeOp> generatePartialSnapshotSignatures(BasicRedundancySnapshot localSnapshot,
                                                                       List<StateUpdate> addUpdates,
                                                                       List<StateUpdate> removeUpdates) {
        final List<RedundancyChangeOp> changeOps = new ArrayList<>();
        // Keyed by alarm id so that a later remove in the same batch can find and cancel its add.
        // A second add with the same id replaces the earlier create op, leaving one create per id.
        final Map<UUID, RedundancyChangeOp> addedChangeOps = new HashMap<>();
        // As in full snapshot generation, this builder carries over from one add to the next
        // within the batch.
        final DigestBuilder digestBuilder = DigestBuilder.sha256();

        for (final StateUpdate update : addUpdates) {
            digestBuilder.update(AlarmSerializationUtil.generateAlarmDigest(update.event, digestLogger));
            final RedundancySignature sig =
                new RedundancySignature(update.event.getId(), ImmutableBytes.copyOf(digestBuilder.build()));
            //TODO: Handle scenario where we already have a signature present but got an update telling us we
            //      have a new one
            localSnapshot.addSignature(sig);
            addedChangeOps.put(update.event.getId(), new RedundancyChangeOp.CreateOp(update));
        }

        for (final StateUpdate remove : removeUpdates) {
            // The signature is removed from the local snapshot even when the matching add is
            // cancelled below, so an alarm that was added and removed in the same batch leaves no
            // trace in the saved snapshot.
            final RedundancySignature oldSig = localSnapshot.removeSignature(remove.event.getId());
            // An add and a remove for the same alarm id within one batch cancel out. The remote
            // side never saw the add, so sending a delete for it would have nothing to act on.
            if (addedChangeOps.containsKey(remove.event.getId())) {
                // If an alarm is both added and removed between sending updates, the alarm state
                // is the same on both ends and a partial state sync will leave the alarm processor
                // in the proper configuration
                getLogger().debugf("Add event and remove event both detected for alarm with id '%s'. " +
                    "Neither event will be sent over the redundant channel.", remove.event.getId());
                addedChangeOps.remove(remove.event.getId());
                continue;
            }
            changeOps.add(new RedundancyChangeOp.DeleteOp(oldSig));
        }

        // Creates are appended after all deletes, so the receiver always gets removals first and
        // then the surviving additions of this batch.
        addedChangeOps.values().forEach(changeOps::add);
        return changeOps;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected RedundancyChangeOp.CreateOp<StateUpdate> newCreateOp(Comparable<?> id) {
        final UUID alarmId = (UUID) id;
        try {
            stateLock.lock();
            // Looks up the queued add for the requested alarm id. If no add for that id is
            // pending, the cached alarm with that id is used instead.
            StateUpdate theUpdate = pendingAddUpdates.stream()
                .filter(update -> update.event.getId().equals(alarmId))
                .findFirst()
                .orElseGet(() -> alarmIdsByPipeline.entries().stream()
                    .filter(e -> e.getValue().getId().equals(alarmId))
                    .findFirst()
                    .map(e -> StateUpdate.createAddUpdate(e.getKey(), e.getValue()))
                    .orElseThrow());
            getLogger().tracef("newCreateOp created state update '%s'", theUpdate);
            return new RedundancyChangeOp.CreateOp(theUpdate);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Alarm events are only ever added or removed, never changed in place, so a modify request has
     * no meaning here.
     */
    @Override
    protected RedundancyChangeOp.ModifyOp<StateUpdate> newModifyOp(Comparable<?> id,
                                                                   RedundancySignature remoteSignature) {
        // No alarm fields to alter here; throw an error.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void applyCreateOps(List<RedundancyChangeOp.CreateOp<StateUpdate>> createOps) {
        // Applies create operations by adding an alarm event of the given ID
        int added = 0;
        try {
            stateLock.lock();
            for (RedundancyChangeOp.CreateOp<StateUpdate> op : createOps) {
                StateUpdate update = op.getValue();
                // Adds the event as received in the op, without copying it. Because the multimap
                // allows duplicates, an id that is already cached is stored a second time.
                alarmIdsByPipeline.put(update.pipelinePath, update.event);
                getLogger().tracef("Added new pipeline redundancy state update: '%s'", update);
                added++;
            }
        } finally {
            stateLock.unlock();
        }
        getLogger().debugf("Created %d alarm event(s)", added);
    }

    @Override
    protected void applyModifyOps(List<RedundancyChangeOp.ModifyOp<StateUpdate>> modifyOps) {
        // No modifying of alarms here as there is no general state information that needs to
        // be retained
    }

    @Override
    protected void applyDeleteOps(List<RedundancyChangeOp.DeleteOp> deleteOps) {
        int removedEvents = 0;
        try {
            stateLock.lock();
            for (RedundancyChangeOp.DeleteOp op : deleteOps) {
                final UUID id = (UUID) op.getSignature().id();
                // Only the first pipeline that holds the id loses the event. The ids are expected
                // to be unique across pipelines, so the search stops at the first match.
                for (QualifiedPath pipeline : alarmIdsByPipeline.keySet()) {
                    Optional<BasicAlarmEvent> opt =
                        alarmIdsByPipeline.get(pipeline).stream().filter(alm -> alm.getId().equals(id)).findFirst();
                    if (opt.isPresent()) {
                        removedEvents++;
                        alarmIdsByPipeline.get(pipeline).remove(opt.get());
                        break;
                    }
                }
            }
        } finally {
            stateLock.unlock();
        }
        getLogger().debugf("Removed %d alarm pipeline event(s)", removedEvents);
    }


    /**
     * Basic wrapper class representing the update action, a path to the pipeline and the alarm event
     * being updated.
     */
    public static class StateUpdate implements Serializable {

        public enum UpdateType {
            ADD,
            REMOVE
        }

        public final UpdateType updateType;

        public final QualifiedPath pipelinePath;

        public final BasicAlarmEvent event;

        private StateUpdate(UpdateType updateType, QualifiedPath pipelinePath, BasicAlarmEvent alarmEvent) {
            this.updateType = updateType;
            this.pipelinePath = pipelinePath;
            this.event = alarmEvent;
        }

        public static StateUpdate createAddUpdate(QualifiedPath pipelinePath, BasicAlarmEvent alarmEvent) {
            return new StateUpdate(UpdateType.ADD, pipelinePath, alarmEvent);
        }

        public static StateUpdate createRemoveUpdate(QualifiedPath pipelinePath, BasicAlarmEvent alarmEvent) {
            return new StateUpdate(UpdateType.REMOVE, pipelinePath, alarmEvent);
        }

        @Override
        public String toString() {
            return "StateUpdate{" +
                "updateType=" + updateType +
                ", pipelinePath=" + pipelinePath +
                ", event=" + event +
                '}';
        }
    }
}
