/*
 * Keeps a record of alarm events per notification pipeline and mirrors it between redundant
 * gateways in both directions. On the active node, addAlarmEvent and removeAlarmEvent change the
 * multimap, queue matching StateUpdate entries and bump the local version. pullFull hands over a
 * copy of the whole multimap, while pullPartial drains the queues as one batch with removes ahead
 * of adds. The peer applies these through applyFullState or applyPartialState. remoteVersion
 * records the last version exchanged, so a gap in versions forces a full transfer. stateLock
 * guards the multimap and both queues.
 */
package com.garvozo.ignition.alarming.pipelines;

import com.codahale.metrics.Gauge;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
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

/**
 * The first type parameter is the partial payload, a batch of updates, and the second is the full
 * payload, a map from pipeline path to its event list.
 */
public class PipelineRedundancyStateProvider extends AbstractSynchronizedStateProvider<List<PipelineRedundancyStateProvider.StateUpdate>, Map<QualifiedPath, List<BasicAlarmEvent>>> {

    public static final String REDUNDANCY_SYSID = "_alarm_notification_";

    public static final String METRIC_ID = "redundancy.runtime-updates.alarm-notification.pipelineUpdates";

    private final LoggerEx log;
    /**
     * The value lists allow duplicates, so adding the same event twice stores it twice. A remove
     * by id drops every copy.
     */
    private final ArrayListMultimap<QualifiedPath, BasicAlarmEvent> alarmIdsByPipeline;
    /**
     * Adds not yet sent to the peer, kept in call order. pullPartial drains this queue, and
     * pullFull and applyFullState clear it.
     */
    private final List<StateUpdate> pendingAddUpdates;
    private final List<StateUpdate> pendingRemoveUpdates;

    /**
     * Once set by a version mismatch in pullPartial, it stays set until pullFull clears it. Until
     * then every partial pull returns out-of-date.
     */
    private volatile boolean fullPullNeeded;
    /**
     * Holds the last version sent or received. pullPartial compares an incoming token against it.
     */
    private VersionToken remoteVersion;

    private final Lock stateLock;

    public PipelineRedundancyStateProvider(GatewayContext context) {
        super(context, REDUNDANCY_SYSID);
        log = LogUtil.getLogger("alarm.PipelineManager.RedundancyStateProvider");
        fullPullNeeded = false;
        remoteVersion = null;
        alarmIdsByPipeline = ArrayListMultimap.create();
        pendingAddUpdates = new LinkedList<>();
        pendingRemoveUpdates = new LinkedList<>();

        stateLock = new ReentrantLock();

        // Removes any gauge left under this name first, because Dropwizard's register throws if
        // the name is already taken, for example when a second provider is built.
        getContext().getMetricRegistry().remove(METRIC_ID);
        Gauge<Integer> queueSize = () -> pendingAddUpdates.size() + pendingRemoveUpdates.size();

        context.getMetricRegistry().register(METRIC_ID, queueSize);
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
        return !pendingAddUpdates.isEmpty() || !pendingRemoveUpdates.isEmpty();
    }

    public void addAlarmEvent(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
        // Only the active node records changes. On any other node the call does nothing, and state
        // arrives through the apply methods instead.
        if (getContext().getRedundancyManager().isActive()) {
            try {
                stateLock.lock();
                alarmIdsByPipeline.put(pipelinePath, new BasicAlarmEvent(alarmEvent));
                pendingAddUpdates.add(StateUpdate.createAddUpdate(pipelinePath, new BasicAlarmEvent(alarmEvent)));
            } finally {
                stateLock.unlock();
            }
            // Runs after the lock is released, so the version bump is not atomic with the queued
            // change.
            incrementVersion();
        }
    }

    public void removeAlarmEvent(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
        if (getContext().getRedundancyManager().isActive()) {
            try {
                stateLock.lock();
                // get returns a live, possibly empty view, so an unknown path is a no-op. Every
                // event on the path with the same id is removed.
                alarmIdsByPipeline.get(pipelinePath).removeIf(theEvent -> alarmEvent.getId().equals(theEvent.getId()));
                // Cancels a still-queued add for the same path and id, so the peer is never sent
                // an event that is already gone. The remove is queued regardless.
                pendingAddUpdates.removeIf(u -> pipelinePath.equals(u.pipelinePath) && alarmEvent.getId().equals(u.event.getId()));
                pendingRemoveUpdates.add(StateUpdate.createRemoveUpdate(pipelinePath, new BasicAlarmEvent(alarmEvent)));
            } finally {
                stateLock.unlock();
            }
            incrementVersion();
        }
    }

    public ImmutableMultimap<QualifiedPath, BasicAlarmEvent> getRuntimeState() {
        try {
            stateLock.lock();
            // Returns a snapshot, so callers can iterate without holding the lock while it
            // changes.
            return ImmutableListMultimap.copyOf(alarmIdsByPipeline);
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public State<Map<QualifiedPath, List<BasicAlarmEvent>>> pullFull() {
        // A fresh token rather than an increment, so the peer starts a new version line from this
        // transfer.
        VersionToken newVersion = VersionToken.newToken();
        Map<QualifiedPath, List<BasicAlarmEvent>> flatMap = new HashMap<>();

        getLogger().debugf("Providing full alarm notification pipeline state for redundancy. Version=%s", newVersion);

        try {
            stateLock.lock();
            for (QualifiedPath key : alarmIdsByPipeline.keySet()) {
                // Copies each view into a plain ArrayList, so the payload is detached from the
                // live multimap.
                flatMap.put(key, new ArrayList<>(alarmIdsByPipeline.get(key)));
            }

            // Pending updates are already reflected in the snapshot, so they are discarded rather
            // than sent again later.
            pendingAddUpdates.clear();
            pendingRemoveUpdates.clear();
            fullPullNeeded = false;
        } finally {
            stateLock.unlock();
        }

        setVersion(newVersion);
        // The peer now holds newVersion, so the next partial pull is checked against it.
        remoteVersion = VersionToken.cloneVersion(newVersion);

        return new State<>(flatMap, newVersion);
    }

    @Override
    public State<List<StateUpdate>> pullPartial(VersionToken version) {
        if (fullPullNeeded) {
            getLogger().debugf("Full transfer of alarm notification pipeline state is needed, will not return pipeline runtime updates.");
            return State.outOfDate();
        }

        // Example: if remoteVersion has revision 5, a compatible request at revision 3 marks a
        // full pull as needed. A compatible request at revision 5 or above is served.
        if (!version.compatible(remoteVersion) || version.getRevision() < remoteVersion.getRevision()) {
            fullPullNeeded = true;
            getLogger().debugf("Version mismatch detected. Full sync will be needed. Expected version %s. Received version %s.", remoteVersion,
                version);
            return State.outOfDate();
        }

        List<StateUpdate> updates = new ArrayList<>();
        int addEvents = 0;
        int removeEvents = 0;

        try {
            stateLock.lock();
            removeEvents = pendingRemoveUpdates.size();
            // Removes are placed ahead of adds. An event that is removed and then added again in
            // the same batch therefore ends up present on the peer. An event that is added and
            // then removed in the same batch is absent on the peer, as removeAlarmEvent drops its
            // queued add.
            updates.addAll(pendingRemoveUpdates);
            addEvents = pendingAddUpdates.size();
            updates.addAll(pendingAddUpdates);
            pendingAddUpdates.clear();
            pendingRemoveUpdates.clear();
        } finally {
            stateLock.unlock();
        }

        // Covers every incrementVersion made so far, including any made after the queues were
        // drained.
        remoteVersion = VersionToken.cloneVersion(getVersion());
        getLogger().debugf("Providing alarm pipeline notification updates for version %s: %d event(s) added, %d event(s) removed", remoteVersion,
            addEvents, removeEvents);

        return new State<>(updates, remoteVersion);
    }

    @Override
    public void applyFullState(State<Map<QualifiedPath, List<BasicAlarmEvent>>> state) {
        try {
            stateLock.lock();

            // Also drops local queued changes, because the incoming full state replaces them.
            alarmIdsByPipeline.clear();
            pendingAddUpdates.clear();
            pendingRemoveUpdates.clear();
            final Map<QualifiedPath, List<BasicAlarmEvent>> fullState = state.getData();
            if (fullState != null) {
                for (Map.Entry<QualifiedPath, List<BasicAlarmEvent>> e : fullState.entrySet()) {
                    alarmIdsByPipeline.putAll(e.getKey(), e.getValue());
                }
            } else {
                getLogger().debugf("Received alarm notification pipeline full state, but state data was null.");
            }
        } finally {
            stateLock.unlock();
        }

        getLogger().debugf("Received full alarm notification pipeline state for redundancy. Version=%s", state.getVersion());

        // Runs outside the lock. It adopts the sender's version so both sides agree.
        updateBiDirectionalVersion(state.getVersion());
        remoteVersion = VersionToken.cloneVersion(state.getVersion());
    }

    @Override
    public void applyPartialState(State<List<StateUpdate>> state) {
        try {
            stateLock.lock();

            final List<StateUpdate> stateUpdates = state.getData();
            int addEvents = 0;
            int removeEvents = 0;

            // Updates are applied in list order. Since pullPartial puts removes first, a remove
            // followed by a re-add within one batch leaves the event present.
            for (StateUpdate stateUpdate : stateUpdates) {
                switch (stateUpdate.updateType) {
                    case ADD:
                        alarmIdsByPipeline.put(stateUpdate.pipelinePath, stateUpdate.event);
                        addEvents++;
                        break;
                    case REMOVE:
                        // Matches by event id. A path with no events is a no-op.
                        alarmIdsByPipeline.get(stateUpdate.pipelinePath).removeIf(theEvent -> stateUpdate.event.getId().equals(theEvent.getId()));
                        removeEvents++;
                        break;
                    default:
                        // Aborts the rest of the batch. The finally still releases the lock, but
                        // the version is not updated, because the exception skips the lines after
                        // the try.
                        throw new RuntimeException("Unknown state type " + stateUpdate.updateType);
                }
            }

            getLogger().debugf("Received pipeline notification updates for version %s: %d event(s) added, %d event(s) removed", state.getVersion(),
                addEvents, removeEvents);

        } finally {
            stateLock.unlock();
        }

        updateBiDirectionalVersion(state.getVersion());
        remoteVersion = VersionToken.cloneVersion(state.getVersion());
    }

    /**
     * Serializable so batches of updates can be carried to the peer.
     */
    public static class StateUpdate implements Serializable {

        enum UpdateType {
            ADD,
            REMOVE
        }

        final UpdateType updateType;
        final QualifiedPath pipelinePath;
        final BasicAlarmEvent event;

        /**
         * Private, so instances come only from the two factory methods below. Each factory fixes
         * the update type.
         */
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
