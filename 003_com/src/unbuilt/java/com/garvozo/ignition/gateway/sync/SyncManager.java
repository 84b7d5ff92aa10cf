package com.garvozo.ignition.gateway.sync;

import com.garvozo.ignition.gateway.gan.sync.Syncable;

import javax.annotation.Nonnull;

/**
 * Provides access to register {@link Syncable} modules to propagate persisted local data to a remote gateway.
 */
public interface SyncManager {


    /**
     * @param syncable A Syncable module attempting to register with the sync manager (expected to implement {@link Object#equals(Object)}).
     * @return True if the pre-requisite settings were successfully verified.
     */
    boolean register(@Nonnull Syncable syncable);

    /**
     * Removes the Syncable from the {@link SyncManager}.
     * @param syncable The Syncable to be deregistered, this should be the same object registered with the manager.
     */
    void deregister(@Nonnull Syncable syncable);
}
