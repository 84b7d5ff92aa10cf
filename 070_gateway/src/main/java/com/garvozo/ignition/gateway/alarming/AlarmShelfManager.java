package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.ShelvedFilter;
import com.garvozo.ignition.common.alarming.evaluation.ShelvedPath;
import com.garvozo.metro.api.services.ServiceDescription;

import java.util.Collection;
import java.util.List;

/**
 * Shelving operations carry ServiceDescription annotations, so they are also exposed as remote
 * gateway services; their signatures form part of that service contract.
 */
public interface AlarmShelfManager {
    /**
     * @return true if this shelf manager manages remote alarm shelving, false if it manages local alarm shelving
     */
    boolean isRemote();

    /**
     * Shelve alarms given paths. If duration is negative un-shelves the alarm.
     *
     * @param alarmPaths the alarm paths to shelve/unshelve
     * @param duration the number of minutes to shelve the alarms. If negative, alarms are un-shelved
     * @param shelver the alarm path of the shelver
     * @return true if at least one alarm path exists
     */
    @ServiceDescription(description = "Shelves alarms on a remote Gateway")
    Boolean shelve(Collection<Path> alarmPaths, int duration, QualifiedPath shelver);

    /**
     * @return a list of the paths of the alarms currently shelved
     */
    @ServiceDescription(description = "Returns paths of all alarms currently shelved on a remote Gateway")
    List<ShelvedPath> getShelvedPaths();

    /**
     * @param filter a filter applied to the list of shelved paths
     * @return a list of the paths of the alarms currently shelved on remote Gateways that match the filter
     */
    @ServiceDescription(description = "Returns paths of currently shelved alarms on remote Gateways that match the filter")
    default List<ShelvedPath> getShelvedPaths(ShelvedFilter filter) {
        // Default ignores the filter and returns every shelved path; implementations that can
        // filter should override this.
        return getShelvedPaths();
    }


}
