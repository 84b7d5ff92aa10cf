package com.garvozo.ignition.gateway.history;

/**
 * Indicates that the data can be grouped with like data as a performance
 * optimization.
 *
 */
public interface GroupableData extends HistoricalData {

    /**
     * Data with equal group ids are the candidates for merging through groupData.
     */
    String getGroupId();

    GroupableData groupData(GroupableData nextData);
}
