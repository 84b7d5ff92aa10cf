package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.util.Flags;

import java.util.Date;
import java.util.List;

public interface TagHistoryQueryParams {

    /**
     * List of TagPaths to query
     */
    List<TagPath> getPaths();

    /**
     * Aliases for the TagPaths
     */
    List<String> getAliases();

    /**
     * Start date of the query
     */
    Date getStartDate();

    /**
     * End date of the query
     */
    Date getEndDate();

    /**
     * Number of results to return
     */
    int getReturnSize();

    /**
     * Aggregation mode
     */
    AggregationMode getAggregationMode();

    /**
     * The format of the returned results, Wide or Tall
     */
    ReturnFormat getReturnFormat();

    /**
     * These are bit flags such as the constants in TagHistoryQueryFlags. They may be combined, for
     * example NO_CACHE together with NO_SEED_VALUES.
     */
    Flags getQueryFlags();
}
