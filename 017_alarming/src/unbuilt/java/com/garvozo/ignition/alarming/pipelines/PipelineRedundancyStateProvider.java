package com.garvozo.ignition.alarming.pipelines;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.common.BasicMetricValue;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.AbstractSynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PipelineRedundancyStateProvider extends AbstractSynchronizedStateProvider<List<PipelineRedundancyStateProvider.StateUpdate>,
    Map<QualifiedPath, List<BasicAlarmEvent>>> {

    /**
     * This field is initialized before the constructor runs. The LoggerEx field is returned
     * through createLogger, which the superclass constructor may call.
     */
    private final LoggerEx log = LoggerEx.newBuilder()
        .mdcContext("redundant-provider", REDUNDANCY_SYSID)
        .build("alarm.PipelineManager.RedundancyStateProvider");

    public static final String REDUNDANCY_SYSID = "_alarm_notification_";

    public static final String METRIC_ID = "redundancy.runtime-updates.alarm-notification.pipelineUpdates";
    private static final String METRIC_QUEUED_UPDATE_RATE = "redundancy.runtime-updates.alarm-notification.queuedUpdatesPerSec";
    private static final String METRIC_DISPATCHED_UPDATE_RATE = "redundancy.runtime-updates.alarm-notification.dispatchedUpdatesPerSec";
    private static final String FRIENDLY_NAME = BundleUtil.i18n("alarm.redundancy.metrics.alarmNotification.sysName");

    private final BasicMetricValue mvPendingUpdates =
        new BasicMetricValue("redundancy.metrics.alarm-notification.pendingUpdates", "redundancy.metrics.units.pendingUpdates");

    private final BasicMetricValue mvQueuedUpdatesPerSec =
        new BasicMetricValue("redundancy.metrics.alarm-notification.queuedUpdatesPerSec", "redundancy.metrics.units.queuedUpdatesPerSec");

    private final BasicMetricValue mvDispatchedUpdatesPerSec =
        new BasicMetricValue("redundancy.metrics.alarm-notification.dispatchedUpdatesPerSec", "redundancy.metrics.units.dispatchedUpdatesPerSec");

    private Gauge<Integer> queueSize;
    private Meter queuedUpdateThroughput;
    private Meter dispatchedUpdateThroughput;

    /**
     * This holds the alarm events of each pipeline. It is guarded by stateLock, together with the
     * two pending lists below.
     */
    private final ArrayListMultimap<QualifiedPath, BasicAlarmEvent> alarmIdsByPipeline = ArrayListMultimap.create();
    private final List<StateUpdate> pendingAddUpdates = new LinkedList<>();
    private final List<StateUpdate> pendingRemoveUpdates = new LinkedList<>();

    private volatile boolean fullPullNeeded = false;
    private VersionToken remoteVersion = null;

    private final Lock stateLock = new ReentrantLock();

    public PipelineRedundancyStateProvider(GatewayContext context) {
        super(context, REDUNDANCY_SYSID);

        MetricRegistry registry = context.getMetricRegistry();

        // Any metric left under these names by an earlier instance is removed first, so this
        // instance's gauge and meters replace it instead of being reused.
        registry.remove(METRIC_ID);
        MetricBuilder metricBuilder = MetricBuilder.newBuilder()
            .registry(registry);

        this.queueSize = metricBuilder.name(METRIC_ID)
            .units(FRIENDLY_NAME)
            .getOrAddGauge(() -> pendingAddUpdates.size() + pendingRemoveUpdates.size());

        // the queued update meter will track the rate at which updates are added to our state -
        // i.e. as alarms are added and removed at the active node.
        registry.remove(METRIC_QUEUED_UPDATE_RATE);
        queuedUpdateThroughput = registry.meter(METRIC_QUEUED_UPDATE_RATE);

        // the dispatch meter will track the rate at which our local updated state is synchronized
        // to the remote nodes.
        registry.remove(METRIC_DISPATCHED_UPDATE_RATE);
        dispatchedUpdateThroughput = registry.meter(METRIC_DISPATCHED_UPDATE_RATE);
    }

    @Override
    protected LoggerEx createLogger() {
        return log;
    }

    @Override
    public boolean isBidirectional() {
        return true;
    }

    @Override
    protected boolean hasChanges() {
        // This reads both lists without stateLock. The result is a hint of pending work, not a
        // guarded snapshot.
        return (!pendingAddUpdates.isEmpty()) || (!pendingRemoveUpdates.isEmpty());
    }

    /**
     * Records an {@link AlarmEvent alarm event} for a specific
     * {@link QualifiedPath pipeline} and queues an add update for
     * synchronization. Only has an effect on the active node.
     *
     * @param pipelinePath the path of the pipeline that contains the alarm
     * @param alarmEvent the alarm event to add
     */
    public void addAlarmEvent(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
        if (this.getContext().getRedundancyManager().isActive()) {
            try {
                stateLock.lock();
                // Separate copies are stored and queued, so the held state and the outgoing update
                // do not share one event instance.
                alarmIdsByPipeline.put(pipelinePath, new BasicAlarmEvent(alarmEvent));

                pendingAddUpdates.add(StateUpdate.createAddUpdate(pipelinePath, new BasicAlarmEvent(alarmEvent)));
                queuedUpdateThroughput.mark();
            } finally {
                stateLock.unlock();
            }
            // The version is incremented outside the lock. It is skipped entirely on a non-active
            // node, as is all of the state change above.
            incrementVersion();
        }
    }

    /**
     * Removes an {@link AlarmEvent alarm event} (matched by id) from a
     * specific {@link QualifiedPath pipeline} and queues a remove update for
     * synchronization. Only has an effect on the active node.
     *
     * @param pipelinePath the path of the pipeline that contains the alarm
     * @param alarmEvent the alarm event to remove
     */
    public void removeAlarmEvent(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
        if (this.getContext().getRedundancyManager().isActive()) {
            try {
                stateLock.lock();
                // The match is by alarm id, so every stored copy with that id on this pipeline is
                // removed. The remove update is queued even when nothing matched.
                alarmIdsByPipeline.get(pipelinePath)
                    .removeIf(theEvent -> alarmEvent.getId().equals(theEvent.getId()));
                pendingAddUpdates.removeIf(u -> pipelinePath.equals(u.pipelinePath) && alarmEvent.getId().equals(u.event.getId()));

                pendingRemoveUpdates.add(StateUpdate.createRemoveUpdate(pipelinePath, new BasicAlarmEvent(alarmEvent)));
                queuedUpdateThroughput.mark();
            } finally {
                stateLock.unlock();
            }
            incrementVersion();
        }
    }

    /**
     * @return an immutable copy of the alarm events held per pipeline
     */
    public ImmutableMultimap<QualifiedPath, BasicAlarmEvent> getRuntimeState() {
        try {
            stateLock.lock();
            return ImmutableListMultimap.copyOf(this.alarmIdsByPipeline);
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Provides the full state under a new version, discarding any pending updates.
     * @return the state
     */
    @Override
    public State<Map<QualifiedPath, List<BasicAlarmEvent>>> pullFull() {
        VersionToken newVersion = VersionToken.newToken();
        Map<QualifiedPath, List<BasicAlarmEvent>> flatMap = new HashMap<>();

        getLogger().debugf("Providing full alarm notification pipeline state for redundancy. Version=%s", newVersion);

        try {
            stateLock.lock();

            for (QualifiedPath key : alarmIdsByPipeline.keySet()) {
                flatMap.put(key, new ArrayList<>(alarmIdsByPipeline.get(key)));
            }

            // Pending deltas are already contained in the snapshot taken above. Resending them
            // after a full pull would apply them twice.
            pendingAddUpdates.clear();
            pendingRemoveUpdates.clear();
            fullPullNeeded = false;
        } finally {
            stateLock.unlock();
        }

        setVersion(newVersion);

        // The remote side will hold exactly this snapshot, so later partial pulls are checked
        // against a copy of this token.
        remoteVersion = VersionToken.cloneVersion(newVersion);
        return new State<>(flatMap, newVersion);
    }

    /**
     * Provides the pending updates if the remote version matches; otherwise flags that a full pull is needed.
     *
     * @param version the remote version against which to record updates.
     * @return the state
     */
    @Override
    public State<List<StateUpdate>> pullPartial(VersionToken version) {
        // Once set, every partial pull is refused until pullFull runs and clears the flag.
        if (fullPullNeeded) {
            getLogger().debugf("Full transfer of alarm notification pipeline state is needed, " +
                "will not return pipeline runtime updates.");
            return State.outOfDateFullPullPending();
        }

        // A partial update is only valid when the caller's token is compatible with the version
        // last handed to or received from the remote side and its revision has not fallen behind
        // it. Otherwise the queued deltas cannot be trusted to bring the remote side level, so a
        // full pull is flagged and no deltas are returned.
        if (version.compatible(remoteVersion) && version.getRevision() >= remoteVersion.getRevision()) {
            List<StateUpdate> updates = new ArrayList<>();

            int addEvents = 0;
            int removeEvents = 0;

            try {
                stateLock.lock();

                // Removals are placed before additions in the outgoing list, and the receiver
                // applies them in list order. An add and a later remove of the same alarm id
                // queued in one batch leave the alarm absent on the receiving side, as
                // removeAlarmEvent drops its queued add.
                removeEvents = pendingRemoveUpdates.size();
                updates.addAll(pendingRemoveUpdates);

                addEvents = pendingAddUpdates.size();
                updates.addAll(pendingAddUpdates);

                pendingAddUpdates.clear();
                pendingRemoveUpdates.clear();
            } finally {
                stateLock.unlock();
            }

            // Only the receipt of a partial or full state updates remoteVersion. The token is
            // copied from the local version at dispatch time, so the next caller must present at
            // least this revision.
            remoteVersion = VersionToken.cloneVersion(getVersion());
            dispatchedUpdateThroughput.mark(addEvents + removeEvents);

            getLogger().debugf("Providing alarm pipeline notification updates for version %s: " +
                    "%d event(s) added, %d event(s) removed", remoteVersion, addEvents, removeEvents);

            return new State<>(updates, remoteVersion);
        } else {
            fullPullNeeded = true;

            getLogger().debugf("Version mismatch detected. Full sync will be needed. Expected version %s. " +
                "Received version %s.", remoteVersion, version);

            return State.outOfDateBadRemoteVersion();
        }
    }

    /**
     * Used to apply a received full copy of state to a provider.
     * @param state the state to apply
     */
    @Override
    public void applyFullState(State<Map<QualifiedPath, List<BasicAlarmEvent>>> state) {
        try {
            stateLock.lock();
            // Pending local deltas are dropped along with the state, because the incoming snapshot
            // replaces everything. A null payload leaves this provider empty.
            alarmIdsByPipeline.clear();
            pendingAddUpdates.clear();
            pendingRemoveUpdates.clear();

            Map<QualifiedPath, List<BasicAlarmEvent>> fullState = state.getData();
            if (fullState != null) {
                for (Map.Entry<QualifiedPath, List<BasicAlarmEvent>> e :
                    fullState.entrySet()) {
                    alarmIdsByPipeline.putAll(e.getKey(), e.getValue());
                }
            } else {
                getLogger().debugf("Received alarm notification pipeline full state, but state data was null.");
            }
        } finally {
            stateLock.unlock();
        }
        getLogger().debugf("Received full alarm notification pipeline state for redundancy. Version=%s", state.getVersion());

        // This adopts the sender's version, so a later pullPartial from the other side will pass
        // the compatibility check.
        updateBiDirectionalVersion(state.getVersion());
        remoteVersion = VersionToken.cloneVersion(state.getVersion());
    }

    /**
     * Used to apply a received partial update to a provider.
     * @param state the partial update to be applied
     */
    @Override
    public void applyPartialState(State<List<StateUpdate>> state) {
        try {
            stateLock.lock();
            List<StateUpdate> stateUpdates = state.getData();

            int addEvents = 0;
            int removeEvents = 0;

            for (StateUpdate stateUpdate : stateUpdates) {
                switch (stateUpdate.updateType) {
                    case ADD:
                        alarmIdsByPipeline.put(stateUpdate.pipelinePath, stateUpdate.event);
                        ++addEvents;
                        break;
                    case REMOVE:
                        // The get call on an ArrayListMultimap returns a live view even for an
                        // unknown path, so a remove for an absent pipeline or alarm is a no-op
                        // rather than an error. Events are matched by id, not by equality.
                        alarmIdsByPipeline.get(stateUpdate.pipelinePath)
                            .removeIf(theEvent -> stateUpdate.event.getId().equals(theEvent.getId()));
                        ++removeEvents;
                        break;
                    default:
                        // The ADD and REMOVE cases are the only two update types. Any other value
                        // aborts the batch part way through, with earlier updates in it already
                        // applied.
                        throw new RuntimeException("Unknown state type " + stateUpdate.updateType);
                }
            }

            getLogger().debugf("Received pipeline notification updates for version %s: " +
                    "%d event(s) added, %d event(s) removed", state.getVersion(), addEvents, removeEvents);
        } finally {
            stateLock.unlock();
        }

        updateBiDirectionalVersion(state.getVersion());
        remoteVersion = VersionToken.cloneVersion(state.getVersion());
    }

    @Override
    public String getFriendlyName() {
        return FRIENDLY_NAME;
    }

    @Override
    public void appendMetrics(List<MetricValue> metrics) {
        // Each rate reported here is the meter's one-minute moving average.
        metrics.add(mvPendingUpdates.updateValue(queueSize.getValue()));
        metrics.add(mvQueuedUpdatesPerSec.updateValue(queuedUpdateThroughput.getOneMinuteRate()));
        metrics.add(mvDispatchedUpdatesPerSec.updateValue(dispatchedUpdateThroughput.getOneMinuteRate()));
    }

    /**
     * This is one queued delta, either an add or a remove of an alarm event on a pipeline. It is
     * serialized to the other node and applied in list order.
     */
    public static class StateUpdate implements Serializable {

        enum UpdateType {
            ADD,
            REMOVE
        }

        final UpdateType updateType;
        final QualifiedPath pipelinePath;
        final BasicAlarmEvent event;

        private StateUpdate(UpdateType updateType, QualifiedPath pipelinePath, BasicAlarmEvent alarmEvent) {
            this.updateType = updateType;
            this.pipelinePath = pipelinePath;
            this.event = alarmEvent;
        }

        static StateUpdate createAddUpdate(QualifiedPath pipelinePath, BasicAlarmEvent alarmEvent) {
            return new StateUpdate(UpdateType.ADD, pipelinePath, alarmEvent);
        }

        static StateUpdate createRemoveUpdate(QualifiedPath pipelinePath, BasicAlarmEvent alarmEvent) {
            return new StateUpdate(UpdateType.REMOVE, pipelinePath, alarmEvent);
        }
    }

}
