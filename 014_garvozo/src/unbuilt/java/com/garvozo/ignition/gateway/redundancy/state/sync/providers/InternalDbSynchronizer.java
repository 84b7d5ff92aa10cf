/*
 * Forwards the synchronizer calls to one delegate picked by the node's redundancy role. A Backup
 * role gets the backup synchronizer, which applies update messages through the manager acting as
 * dispatcher; any other role gets the master synchronizer, which queues tasks and serves state.
 * The delegate is built in the constructor, so the getters work before init. getId and
 * fullRequiresRestart are answered here with the same values the delegate gives.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync.providers;

import com.garvozo.ignition.common.MetricValue;
import com.garvozo.ignition.common.messages.SRMessage;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManagerImpl;
import com.garvozo.ignition.gateway.redundancy.state.sync.StateUpdateTaskList;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.SyncController;
import com.garvozo.ignition.gateway.redundancy.types.SynchronizedStateProvider;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;

import java.io.Serializable;
import java.util.List;

/**
 * State synchronizer to keep internal database in sync with the master node. Delegates to a master or backup
 * "AbstractIdbSynchronizer" depending on the node role.
 */
public class InternalDbSynchronizer implements SynchronizedStateProvider<StateUpdateTaskList, Serializable> {

    /**
     * Set once and kept; a role change after construction does not swap it.
     */
    AbstractIdbSynchronizer delegate;
    GatewayContext context;
    RedundancyManagerImpl mgr;

    public InternalDbSynchronizer(GatewayContext context, RedundancyManagerImpl mgr) {
        this.context = context;
        this.mgr = mgr;

        instantiateDelegate();
    }

    protected void instantiateDelegate() {
        // The null check makes repeated calls from the constructor and init harmless.
        if(delegate == null) {
            if(context.getRedundancyManager().getSettings().getNodeRole() == NodeRole.Backup) {
                // Both branches take settings from mgr.getDirectSettings(), not the settings
                // object the role was read from.
                delegate = new AbstractIdbSynchronizer.BackupInternalDbSynchronizer(context, mgr, mgr.getDirectSettings());
            } else {
                delegate = new AbstractIdbSynchronizer.MasterInternalDbSynchronizer(context, mgr.getDirectSettings());
            }
        }
    }

    @Override
    public String getId() {
        return AbstractIdbSynchronizer.ID;
    }

    @Override
    public boolean fullRequiresRestart() {
        return true;
    }

    @Override
    public void init(SyncController controller) {
        instantiateDelegate();
        // The delegate's init reads the local database version and may request a forced sync when
        // the stored state id changes.
        delegate.init(controller);
        delegate.getLogger().debugf("Internal db synchronizer created: %s", delegate.getClass().getSimpleName());
    }

    @Override
    public int hashCode() {
        // Hashing and equality are both answered by the delegate object.
        return delegate.hashCode();
    }

    @Override
    public void applyPartialState(State<StateUpdateTaskList> state) {
        delegate.applyPartialState(state);
    }

    @Override
    public void applyFullState(State<Serializable> state) {
        delegate.applyFullState(state);
    }

    @Override
    public boolean equals(Object obj) {
        return delegate.equals(obj);
    }

    public RedundancySettings getSettings() {
        return delegate.getSettings();
    }

    public LoggerEx getLogger() {
        return delegate.getLogger();
    }

    public GatewayContext getContext() {
        return delegate.getContext();
    }

    @Override
    public void appendMetrics(List<MetricValue> metrics) {
        delegate.appendMetrics(metrics);
    }

    public long getCurrentRevision() {
        return delegate.getCurrentRevision();
    }

    public String getSystemUid() {
        return delegate.getSystemUid();
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public boolean isBidirectional() {
        return delegate.isBidirectional();
    }

    @Override
    public VersionToken getVersion() {
        return delegate.getVersion();
    }

    /**
     * On a backup node the delegate throws UnsupportedOperationException; only the master queues
     * tasks.
     */
    public void queueUpdateTask(SRMessage msg) {
        delegate.queueUpdateTask(msg);
    }

    @Override
    public State<StateUpdateTaskList> pullPartial(VersionToken version) {
        return delegate.pullPartial(version);
    }

    @Override
    public State<Serializable> pullFull() {
        return delegate.pullFull();
    }

    public void forceConfigurationSync() {
        // Both delegates replace the version with a fresh token, which stores the new id and
        // requests a forced sync.
        delegate.forceConfigurationSync();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

}
