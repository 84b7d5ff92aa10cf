package com.garvozo.ignition.gateway.redundancy.channels;

import com.garvozo.ignition.gateway.redundancy.state.sync.StateUpdateTask;

import java.util.List;

/**
 * Applies system updates received from the peer, identified by a system UID and revision.
 */
public interface SystemUpdateHandler {

    public String getSystemUID();
    /**
     * The UID and revision are compared against the peer's to choose between incremental updates
     * and a restore.
     */
    public long getCurrentRevision();

    /**
     * Returns a boolean indicating whether the system is in-state to accept updates. 
     */
    public boolean canHandleUpdate();

    /**
     * Handles a list of update tasks. This assumes that the outside code has correctly verified
     * the binary compatibility of the tasks provided and that we're ready to process them against the system.
     */
    public void handleUpdateTasks(List<StateUpdateTask> updateTasks);


    /**
     * Restores the system from restore data; force requests the restore even when it would
     * otherwise be skipped.
     */
    public void doSystemRestore(boolean force);
}
