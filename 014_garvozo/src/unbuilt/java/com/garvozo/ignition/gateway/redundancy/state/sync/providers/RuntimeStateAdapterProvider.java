/*
 * Adapts a RuntimeStateProvider to the synchronized-state contract, carrying its runtime updates
 * between nodes in both directions. addTask queues each update as a StateUpdateTask tagged with a
 * revision of currentVersion and asks the controller to sync. pullPartial drops the tasks the
 * remote already has and returns the rest, while pullFull starts a new token and sends the
 * provider's whole state. The receiving side feeds tasks or the full state into its own provider
 * and adopts the sender's version. The queue and the version are guarded by locking on updateList,
 * and init must run before pullPartial or appendMetrics because it creates the token and registers
 * the meters they read.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync.providers;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.BasicMetricValue;
import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RuntimeStatePayload;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateUpdateTask;
import com.garvozo.ignition.gateway.redundancy.types.RuntimeStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.SyncController;
import com.garvozo.ignition.gateway.redundancy.types.SynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Wraps an implementation of {@link RuntimeStateProvider}.
 */
public class RuntimeStateAdapterProvider implements SynchronizedStateProvider<RuntimeStateAdapterProvider.StateUpdateList, Serializable> {

    /**
     * Reported through appendMetrics; their names or units embed the lowercased provider id.
     */
    private final BasicMetricValue mvTaskSendTp;
    private final BasicMetricValue mvTaskRecvTp;
    private final BasicMetricValue mvQueueSize;
    private final BasicMetricValue mvUid;
    private final BasicMetricValue mvRev;

    /**
     * Used both to register the registry meters and, by substring match, to remove them on
     * shutdown.
     */
    private final String redundancyRtstatePrefix;
    private Meter taskSendThroughput;
    private Meter taskRecvThroughput;
    private Gauge<Integer> queueSize;

    private final GatewayContext context;
    LoggerEx logger;
    RuntimeStateProvider provider;

    /**
     * Null blocks new tasks in addTask; a token with revision 0 empties the queue via setVersion.
     */
    VersionToken currentVersion = null;
    VersionToken biDirVersion = null;
    /**
     * Tasks are appended in increasing revision order, which the front-polling loop in pullPartial
     * depends on.
     */
    LinkedList<StateUpdateTask> updateList = new LinkedList<>();
    SyncController controller;

    int maxBufferSize = 200;


    /**
     * Creates an adapter for the given runtime state provider.
     */
    public RuntimeStateAdapterProvider(GatewayContext context, RuntimeStateProvider provider) {
        this.context = context;
        this.provider  = provider;

        // For a provider id "Tags" the prefix becomes "redundancy.rtstate.tags", and the queue
        // meter is "redundancy.rtstate.tags.queueSize".
        String id = provider.getId().toLowerCase();

        logger = LoggerEx.newBuilder().mdcContext("rsprov", id).build("Redundancy.State.RealtimeState");

        mvTaskSendTp = new BasicMetricValue("redundancy.metrics.rtstate.sendthroughput", "metrics.units." + id + ".updatesPerSec");
        mvTaskRecvTp = new BasicMetricValue("redundancy.metrics.rtstate.recvthroughput", "metrics.units." + id + ".updatesPerSec");
        mvQueueSize = new BasicMetricValue("redundancy.metrics.rtstate." + id + ".queueSize", "metrics.units.updates");
        mvUid = new BasicMetricValue("redundancy.metrics.rtstate." + id + ".rtUid", null);
        mvRev = new BasicMetricValue("redundancy.metrics.rtstate." + id + ".rtRev", null);

        redundancyRtstatePrefix = "redundancy.rtstate." + id;
    }


    /**
     * Get the wrapped runtime state provider.
     */
    public RuntimeStateProvider getInternalProvider() {
        return provider;
    }

    /**
     * Sets the maximum buffer size value.
     */
    public void setMaxBufferSize(int value) {
        this.maxBufferSize = value;
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    protected boolean isActive() {
        // Stays false before init and after shutdown, because the controller is null then.
        return (controller != null) && controller.getContext().getRedundancyManager().isActive();
    }

    @Override
    public void init(SyncController controller) {
        this.controller = controller;
        // Each init starts a fresh token and an empty queue, so tokens from before a restart no
        // longer match.
        currentVersion = VersionToken.newToken();
        updateList = new LinkedList<>();
        registerMetrics();
        logger.debugf("Runtime state provider '%s' initialized.", getId());
    }

    private void registerMetrics() {
        taskSendThroughput = context.getMetricRegistry().meter(redundancyRtstatePrefix + ".taskSendThroughput");
        taskRecvThroughput = context.getMetricRegistry().meter(redundancyRtstatePrefix + ".taskRecvThroughput");
        // The gauge reads the live queue size at every sample rather than a stored count.
        queueSize = context.getMetricRegistry().register(redundancyRtstatePrefix + ".queueSize", (Gauge<Integer>) () -> updateList.size());
    }

    /**
     * Get the current size of the internal queue.
     */
    public int getQueueSize() {
        return updateList.size();
    }

    @Override
    public void shutdown() {
        logger.debug("Shutting down state provider");
        // Holding the queue lock means addTask cannot append between the controller being cleared
        // and the queue being emptied.
        synchronized (updateList) {
            unregisterMetrics();
            controller = null;
            updateList.clear();
        }
    }

    private void unregisterMetrics() {
        // Any metric whose name merely contains the prefix is removed, including the meters and
        // the gauge.
        context.getMetricRegistry().removeMatching((name, metric) -> name.contains(redundancyRtstatePrefix));
    }

    @Override
    public void appendMetrics(List<MetricValue> metrics) {
        // The stored token is read directly, so a version must have been set before metrics are
        // collected.
        metrics.add(mvUid.updateValue(getVersion().getStateId()));
        metrics.add(mvRev.updateValue(getVersion().getRevision()));
        metrics.add(mvTaskSendTp.updateValue(taskSendThroughput.getOneMinuteRate()));
        metrics.add(mvTaskRecvTp.updateValue(taskRecvThroughput.getOneMinuteRate()));
        metrics.add(mvQueueSize.updateValue(queueSize.getValue()));
    }

    @Override
    public String getId() {
        return provider.getId();
    }

    @Override
    public boolean isBidirectional() {
        return true;
    }

    @Override
    public VersionToken getVersion() {
        return currentVersion;
    }

    protected void requestSync() {
        if (controller != null)
            controller.requestSync();
    }

    /**
     * Queues a runtime state update to be sent to the other node.
     */
    public void addTask(Serializable data) {
        if (data == null)
            return;
        // Updates arriving while this node is not active are dropped and are never queued for
        // later.
        if (!isActive()) {
            logger.trace("Ignoring runtime state update- system is not active.");
            return;
        }
        synchronized (updateList) {
            if (controller == null)
                logger.warn("Provider received event after shutdown.");

            // With no version there is no base revision to tag tasks with, so updates are
            // discarded until a version is set again.
            if (currentVersion == null) {
                getLogger().trace("Skipping addition of task- the system has already missed some an need to perform a restore.");
                return;
            }

            // The task's revision comes from incrementRevision on the current token, so successive
            // tasks carry rising revisions.
            getLogger().tracef("Posted runtime update to provider '%s'", getId());

            // Forward on the state update.
            updateList.add(new StateUpdateTask(currentVersion.incrementRevision().getRevision(), new RuntimeStatePayload<>(getId(), data)));
            taskSendThroughput.mark();
        }
        // The sync request is made after the lock is released.
        requestSync();
    }

    @Override
    public State<StateUpdateList> pullPartial(VersionToken version) {

        State<StateUpdateList> state = null;

        StateUpdateList ret = new StateUpdateList();
        synchronized (updateList) {
            // An incompatible remote version falls through to out-of-date, prompting a full state
            // instead.
            if (currentVersion.compatible(version)) {
                long revision = version.getRevision();
                long lastRevision = revision;

                // Clear state up to the remote's current version
                while (updateList.size() > 0 && ( revision >= updateList.peek().getRevision() ) ) {
                    updateList.poll();
                }

                for (int i = 0; i < updateList.size(); i++) {
                    StateUpdateTask task = updateList.get(i);
                    ret.add(task);
                    lastRevision = task.getRevision();
                }
                // With an empty queue the reply keeps the remote's own revision and carries no
                // tasks.
                if (ret != null) {
                    state = new State<>(ret, new VersionToken(version.getStateId(), lastRevision));
                    getLogger().debug(String.format("Backup node has requested revision %d. Returning %d tasks.", revision, ret.size()));
                }
            }
        }
        return (state == null) ? State.outOfDate() : state;
    }

    @Override
    public State<Serializable> pullFull() {
        // A full state starts a fresh token with an unrelated id, so later partial requests from
        // the old version are out-of-date. setVersion also clears the queue when that token's
        // revision is 0. The token is set before the state is read, so an update racing with the
        // read stays queued under it and is sent again rather than lost.
        VersionToken version = VersionToken.newToken();
        // Setting a revision-0 token here empties the queue.
        setVersion(version);
        Serializable d = provider.getFullState();
        return new State<>(d, new VersionToken(version.getStateId(), 0));
    }

    /**
     * Both null and revision 0 empty the queue, since queued tasks refer to revisions of the
     * replaced token.
     */
    protected void setVersion(VersionToken version) {
        synchronized (this.updateList) {
            this.currentVersion = version;
            if (version == null || version.getRevision() == 0) {
                updateList.clear();
            }
        }
    }

    @Override
    public void applyPartialState(State<StateUpdateList> state) {
        // Payloads reach the wrapped provider in the order they were queued on the sender.
        for (StateUpdateTask t : state.getData()) {
            provider.updateState(t.getPayload());
            taskRecvThroughput.mark();
        }
        synchronized (updateList) {
            // Example: local revision 12, incoming 9, and tasks still queued, so the version
            // becomes 13 and another sync is requested to send those tasks; a nonzero revision
            // keeps the queue.
            if (updateList.size() > 0) {
                setVersion(new VersionToken(currentVersion.getStateId(), Math.max( currentVersion.getRevision(), state.getVersion().getRevision()) + 1));
                requestSync();
            }
            else {
                // With nothing queued locally, this node simply adopts the sender's version.
                setVersion(state.getVersion());
            }
        }
        logger.debugf("Applied %d revisions for version '%s'", state.getData().size(), state.getVersion());
    }

    @Override
    public void applyFullState(State<Serializable> state) {
        // The provider is updated first; the sender's revision-0 token then clears any queued
        // tasks.
        provider.setFullState(state.getData());
        setVersion(state.getVersion());
        logger.debugf("Applied full state for version '%s'", state.getVersion());
    }



    /**
     * Concrete ArrayList subclass used as the serializable partial-state payload type.
     */
    protected static class StateUpdateList extends ArrayList<StateUpdateTask> {
        private static final long serialVersionUID = 1L;
    }
}
