/*
 * Tracks which alarm event ids are in each pipeline, keyed by pipeline path, and keeps that record
 * in step between redundant gateways. On the active node, addAlarmEvent and removeAlarmEvent
 * change the local multimap and then post an Add or Remove StateUpdate through the runtime state
 * manager. On the receiving side, updateState applies those deltas one at a time, while
 * getFullState and setFullState exchange a whole snapshot as a HashMap of lists. Every read and
 * write of the multimap happens under stateLock, and the snapshots handed out are copies, so later
 * changes never reach them.
 */
package com.garvozo.ignition.alarming.pipelines;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RuntimeStatePayload;
import com.garvozo.ignition.gateway.redundancy.types.RuntimeStateProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PipelineRuntimeStateProvider implements RuntimeStateProvider {
    /**
     * Passed as the provider id with every posted update and returned from getId, so both sides
     * refer to this provider by the same name.
     */
    private static final String ID = AlarmPipelineManager.class.getName();

    /**
     * Multimap that holds a one-to-many mapping of pipeline path to individual alarm ids.
     */
    private final ArrayListMultimap<QualifiedPath, UUID> alarmIdsByPipeline = ArrayListMultimap.create();
    private final Lock stateLock = new ReentrantLock();

    private final LoggerEx log = LogUtil.getLogger("alarm.PipelineManager.RuntimeStateProvider");
    private final GatewayContext context;

    public PipelineRuntimeStateProvider(GatewayContext context) {
        this.context = context;
    }

    @Override
    public String getId() {
        return ID;
    }

    public void addAlarmEvent(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
        // Only the active node records and posts changes; on any other node this does nothing, and
        // state changes only through updateState or setFullState.
        if (context.getRedundancyManager().isActive()) {
            try {
                stateLock.lock();
                // The multimap keeps duplicates, so adding the same event to one path twice stores
                // two entries and takes two removes to clear.
                alarmIdsByPipeline.put(pipelinePath, alarmEvent.getId());
            } finally {
                stateLock.unlock();
            }
            // The update is posted after the lock is released, so the state manager call never
            // runs while stateLock is held.
            context.getRedundancyManager().getRuntimeStateManager().postRuntimeUpdate(ID,
                    StateUpdate.createAddUpdate(pipelinePath, alarmEvent));
        }
    }

    public void removeAlarmEvent(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
        if (context.getRedundancyManager().isActive()) {
            try {
                stateLock.lock();
                // Removes one occurrence of the id for that path; removing a pair that is not
                // present changes nothing.
                alarmIdsByPipeline.remove(pipelinePath, alarmEvent.getId());
            } finally {
                stateLock.unlock();
            }
            context.getRedundancyManager().getRuntimeStateManager().postRuntimeUpdate(ID,
                    StateUpdate.createRemoveUpdate(pipelinePath, alarmEvent));
        }
    }

    public ImmutableMultimap<QualifiedPath, UUID> getRuntimeState() {
        try {
            stateLock.lock();
            // Returns an immutable copy, so callers can iterate it without holding the lock.
            return ImmutableListMultimap.copyOf(alarmIdsByPipeline);
        } finally {
            stateLock.unlock();
        }
    }

    public Serializable getFullState() {
        try {
            stateLock.lock();
            // Copy the multimap into a plain map of lists.
            final Map<QualifiedPath, List<UUID>> flatMap = new HashMap<>();

            // The multimap's keySet holds only paths that still have ids, so the snapshot has no
            // empty lists, and each list is copied so later changes to the multimap cannot reach
            // it.
            for (QualifiedPath key : alarmIdsByPipeline.keySet()) {
                flatMap.put(key, new ArrayList<>(alarmIdsByPipeline.get(key)));
            }

            return (Serializable) flatMap;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Accepts either an ArrayListMultimap or a HashMap of lists; any other type, including null,
     * leaves the current state unchanged without logging.
     */
    public void setFullState(Serializable state) {
        try {
            stateLock.lock();

            if (state instanceof ArrayListMultimap) {
                ArrayListMultimap<QualifiedPath, UUID> fullState =
                        ArrayListMultimap.class.cast(state);
                // The received state replaces the local one entirely rather than being merged into
                // it.
                alarmIdsByPipeline.clear();
                alarmIdsByPipeline.putAll(fullState);
            } else if (state instanceof HashMap) {
                Map<QualifiedPath, List<UUID>> fullState = (Map<QualifiedPath, List<UUID>>) state;
                alarmIdsByPipeline.clear();

                for (Map.Entry<QualifiedPath, List<UUID>> e : fullState.entrySet()) {
                    alarmIdsByPipeline.putAll(e.getKey(), e.getValue());
                }
            }
        } catch (ClassCastException e) {
            log.errorf("Received unexpected full state update: %s.", state.getClass());
        } finally {
            stateLock.unlock();
        }
    }

    public void updateState(Serializable update) {
        try {
            stateLock.lock();

            StateUpdate stateUpdate;
            // An update may arrive wrapped in a RuntimeStatePayload or as a bare StateUpdate; any
            // other type throws ClassCastException, which is logged below.
            if (update instanceof RuntimeStatePayload) {
                stateUpdate = StateUpdate.class.cast(((RuntimeStatePayload) update).getPayload());
            } else {
                stateUpdate = StateUpdate.class.cast(update);
            }

            // Add and Remove are applied the same way addAlarmEvent and removeAlarmEvent change
            // the map on the active node.
            switch (stateUpdate.updateType) {
                case Add:
                    alarmIdsByPipeline.put(stateUpdate.pipelinePath, stateUpdate.eventId);
                    break;
                case Remove:
                    alarmIdsByPipeline.remove(stateUpdate.pipelinePath, stateUpdate.eventId);
                    break;
                default:
                    // should not ever reach this.
                    throw new RuntimeException("Unknown state type " + stateUpdate.updateType);
            }
        } catch (ClassCastException e) {
            log.errorf("Received unexpected runtime state update type: %s.", update.getClass());
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Carries only the change type, the pipeline path and the event id, not the alarm event
     * itself, so the update stays small and serializable.
     */
    private static class StateUpdate implements Serializable {
        enum UpdateType {
            Add,
            Remove
        }

        final PipelineRuntimeStateProvider.StateUpdate.UpdateType updateType;
        final QualifiedPath pipelinePath;
        final UUID eventId;

        private StateUpdate(PipelineRuntimeStateProvider.StateUpdate.UpdateType updateType,
                            QualifiedPath pipelinePath, UUID eventId) {
            this.updateType = updateType;
            this.pipelinePath = pipelinePath;
            this.eventId = eventId;
        }

        static PipelineRuntimeStateProvider.StateUpdate createAddUpdate(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
            return new PipelineRuntimeStateProvider.StateUpdate(PipelineRuntimeStateProvider.StateUpdate.UpdateType.Add, pipelinePath, alarmEvent.getId());
        }

        static PipelineRuntimeStateProvider.StateUpdate createRemoveUpdate(QualifiedPath pipelinePath, AlarmEvent alarmEvent) {
            return new PipelineRuntimeStateProvider.StateUpdate(PipelineRuntimeStateProvider.StateUpdate.UpdateType.Remove, pipelinePath, alarmEvent.getId());
        }
    }
}
