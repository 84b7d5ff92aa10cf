package com.garvozo.ignition.gateway.redundancy.state;

import com.garvozo.ignition.gateway.redundancy.state.sync.StateUpdateTask;

import java.util.List;

/**
 * What a peer uses to decide between incremental update tasks and a full restore.
 */
public interface SystemStateManager {

    /**
     * Method that returns the current system state UID.
     *
     * @return the current system UID
     */
    public String getSystemUID();

    public long getCurrentRevision();

    /**
     * Returns null when the given revision is current and nothing is pending.
     */
    public List<StateUpdateTask> getNextUpdateTasks(long currentRevision);

    public SystemStateRestoreInfo getSystemRestoreInfo(boolean fullRestore);


}
