package com.garvozo.ignition.gateway.redundancy.state.sync;

import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;

/**
 * Handles processing and queuing StateUpdateTasks.
 */
@Deprecated
public interface StateSyncManager {

    /**
     * Use this method on the master to add a StateUpdateTask
     * to a backup node's queue of future updates in case of 
     * potential state mismatch.
     *
     * @param task
     */
    void addTask(StateUpdateTask task);

    /**
     * Used on the backup to acquire new update tasks since the last revision it has seen.
     *
     * @param revision the last revision seen
     * @return A queue of tasks to be processed.
     *
     */
    StateUpdateTaskList getNextTasks(long revision);

    /**
     * @return the number of tasks available
     */
    int getTaskCount();

    /**
     * @return the provider UID the queue is tracking for.
     * Used for all tasks passing through the queue
     */
    String getUID();

    /**
     * Use the UID of the SyncProvider that the queue
     * is tracking tasks for. Failure to do so means tasks falling outside
     * of the correct bounds will not be dumped.
     */
    void updateUID(String uid);

    /**
     * Starts the manager and registers its metrics.
     */
    void startup();

    /**
     * Stops the manager and removes its metrics.
     */
    void shutdown();

    /**
     * Applies the queue limits from the given settings.
     */
    void updateSettings(RedundancySettings settings);
}
