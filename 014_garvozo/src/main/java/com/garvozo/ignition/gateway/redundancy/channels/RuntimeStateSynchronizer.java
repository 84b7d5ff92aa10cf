package com.garvozo.ignition.gateway.redundancy.channels;

import com.garvozo.ignition.gateway.redundancy.state.sync.StateUpdateTask;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Keeps a node's runtime state in step with its peer by tracking a UID and revision and by moving
 * either full snapshots or incremental update tasks.
 */
public interface RuntimeStateSynchronizer {

    /**
     * Gets the last known UID of the state synchronizer.
     * @return uid
     */
    String getUid();

    /**
     * Gets the last known revision number of the state synchronizer.
     * @return revision number
     */
    long getRevision();

    /**
     * Checks if the receiver is up to date
     * with respect to these revision number.
     * @param uid uid of the sending model
     * @param rev revision number of the sending model
     * @return true if these UID and revision numbers mean
     *         that we are up to date otherwise false
     */
    boolean isUpToDate(String uid, long rev);

    /**
     * Gets a list of tasks that are needed to resync the master state
     * from another state.
     * @param revision revision number to start resync from
     * @return list of tasks to apply to the slave state to resync it
     *         or a null value if not able to provide tasks update
     *         slave state fully
     */
    List<StateUpdateTask> getTasks(long revision);

    /**
     * Gets the current state from the item that implements this interface.
     * @return a map of names to state objects keyed by a name of the object
     */
    Map<String, Serializable> getFullStates();

    /**
     * Loads a full set of states into the item. This method will
     * overwrite all states currently stored in the item.
     * @param states the set of state objects to load keyed by name under which they should be stored.
     * @param uid the uid of the input message source model
     */
    void loadFullStates(Map<String, Serializable> states, String uid);

    /**
     * Loads a list of StateUpdateTasks into the item.
     */
    void loadTasks(List<StateUpdateTask> tasks);


    /**
     * Gets the length of the runtime state change queue.
     * @return count of items in runtime state change queue
     */
    int getQueueLength();

}
