package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.util.Flags;

import java.util.Date;
import java.util.List;

import org.jspecify.annotations.NonNull;

public interface TagHistoryQueryParams {

    /**
     * Get the tag paths to query. Should be non-null.
     *
     * @return the tag paths to query
     */
    @NonNull
    List<? extends Path> getPaths();

    /**
     * May be null; BasicTagHistoryQueryParams returns whatever list was set.
     */
    List<String> getAliases();

    /**
     * Get the start date for the query.
     *
     * @return the start date
     */
    Date getStartDate();

    /**
     * Get the end date for the query.
     *
     * @return the end date
     */
    Date getEndDate();

    /**
     * Get the desired number of returned sample buckets.
     *
     * @return the return size
     */
    int getReturnSize();

    /**
     * Get the aggregation mode, which determines how the samples captured
     * during the bucket are aggregated.
     *
     * @return the aggregation mode
     */
    Aggregate getAggregationMode();
    /**
     * Per-column aggregates. May be null; BasicTagHistoryQueryParams keeps it separate from
     * getAggregationMode.
     */
    List<Aggregate> getColumnAggregationModes();

    /**
     * Return the desired return format.
     *
     * @return return format
     */
    ReturnFormat getReturnFormat();

    /**
     * BasicTagHistoryQueryParams always supplies non-null flags from its constructors, setter and
     * builder, and readSeedValues relies on non-null flags.
     */
    Flags getQueryFlags();

}
