package com.garvozo.ignition.gateway.sync;

import com.garvozo.ignition.gateway.gan.sync.Syncable;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Registry of Syncable instances that are looked up by qualified name. A rejected registration is
 * reported as false rather than as an exception.
 */
public interface SyncManager {
    /**
     * Register a new Syncable instance with the manager.
     *
     * @param syncable the syncable instance
     * @return true if registration was successful, false if the syncable was not registered
     */
    boolean register(@NonNull Syncable syncable);

    /**
     * Deregister an existing Syncable instance from the manager.
     *
     * @param syncable the syncable instance
     */
    void deregister(@NonNull Syncable syncable);

    /**
     * Retrieve a syncable instance registered with the system by its qualified name.
     *
     * @param name the qualified name
     * @return the registered syncable
     */
    Syncable getSyncable(@NonNull String name);

    /**
     * Get the current list of syncables registered with the manager.
     *
     * @return a list of all syncables currently registered
     */
    List<Syncable> getSyncables();
}
