package com.garvozo.ignition.gateway.redundancy.types;

import java.io.Serializable;
import java.util.Optional;

/**
 * Older state-pull contract. As documented, sync returns the new state to the slave and apply
 * stores changes pushed by the master.
 */
public interface StateProvider<S extends Serializable, D extends Serializable> {

    /**
     * This is the unique identifier for the provider.
     */
    public String getId();

    /**
     * Sync will be called by the slave to know our state.
     * This will be provided a previous state, null if
     * the slave has not been synced before, for you to understand
     * your current sync state.
     * <p>
     * The provided state will contain the version, and if
     * it is synced to our version the changes optional can
     * be empty.
     *
     * @param state The sync state, either unsynced or the last successful sync state.
     * @return New sync state, unchanged if the changes is Optional.empty
     */
    public D sync(S state);

    /**
     * Get the pending changes, or Optional.empty if there are none.
     */
    public Optional<D> changes();



    /**
     * The master has pushed the changes, store them in the cache
     *
     * @param data The changes that were received from the master to apply.
     */
    public void apply(D data);
}
