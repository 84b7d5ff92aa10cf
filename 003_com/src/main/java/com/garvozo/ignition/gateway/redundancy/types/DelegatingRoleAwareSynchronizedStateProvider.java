package com.garvozo.ignition.gateway.redundancy.types;

/**
 *  This is a SynchronizedStateProvider implementation that has a complete set of delegate methods for a contained provider.
 *  The idea is that you can implement <code>intantiateForRole</code> to return an entirely different provider depending
 *  on what the role of the local node is.  This is useful if say, you have two different write points from a master's
 *  configuration, and bidirectional logging on the client.  Most of the interface assumes that the semantics of a
 *  given syncstate are the same everywhere.  This breaks that rule, but in a safe way.
 */
public abstract class DelegatingRoleAwareSynchronizedStateProvider<P, F> implements SynchronizedStateProvider<P, F> {
   
    /** The id of this provider */
    String id;

    SynchronizedStateProvider<P, F> delegate = null;

    public DelegatingRoleAwareSynchronizedStateProvider(String id) {
        this.id = id;
    }

    protected abstract SynchronizedStateProvider<P, F> intantiateForRole(NodeRole role);

    public SynchronizedStateProvider<P, F> getDelegate() {
        return delegate;
    }

    @Override
    public void init(SyncController controller) {
        delegate = intantiateForRole(controller.getContext().getRedundancyManager().
                getCurrentState().
                getRole());
        delegate.init(controller);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
        delegate = null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isBidirectional() {
        return delegate.isBidirectional();
    }

    @Override
    public boolean fullRequiresRestart() {
        return delegate.fullRequiresRestart();
    }

    @Override
    public VersionToken getVersion() {
        return delegate.getVersion();
    }

    @Override
    public State<P> pullPartial(VersionToken version, RedundancySnapshot remoteStateCurrent) throws RedundancySyncException {
        return delegate.pullPartial(version, remoteStateCurrent);
    }

    @Override
    public State<F> pullFull(RedundancySnapshot remoteStateCurrent) throws RedundancySyncException {
        return delegate.pullFull(remoteStateCurrent);
    }

    @Override
    public void applyPartialState(State<P> state) throws RedundancySyncException {
        delegate.applyPartialState(state);
    }

    @Override
    public void applyFullState(State<F> state) throws RedundancySyncException {
        delegate.applyFullState(state);
    }
}
