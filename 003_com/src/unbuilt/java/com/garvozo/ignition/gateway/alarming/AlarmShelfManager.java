package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.metro.api.services.ServiceDescription;

import java.util.Collection;
import java.util.List;

/**
 * The alarm manager interface for remote shelving operations.
 */
public interface AlarmShelfManager {

    /**
     * Shelves remote alarm state.
     *
     * @param shelvedPaths  paths of the alarms to shelve.
     * @param duration  duration.
     * @param shelfingPath  shelf source path.
     * @return the result of the shelve operation
     */
    @ServiceDescription(description = "Shelves alarms on a remote Gateway")
    Boolean shelve(Collection<Path> shelvedPaths, int duration, QualifiedPath shelfingPath);

    /**
     * Returns all the configured alarm paths which are currently shelved.
     * @return a List of ShelvedPaths.
     */
    @ServiceDescription(description = "Returns paths of all alarms currently shelved on a remote Gateway")
    List<ShelvedPath> getShelvedPaths();

    /**
     * @return true if this alarm manager is a proxy to a remote gateway.
     */
    boolean isRemote();

}
