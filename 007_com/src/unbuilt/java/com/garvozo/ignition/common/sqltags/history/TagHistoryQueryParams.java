/*
 * Read-only view of a tag history query: its paths, aliases, time window, return size, aggregates,
 * output format and flags. getPaths is declared non-null.
 */
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.util.Flags;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

public interface TagHistoryQueryParams {

    @Nonnull
    List<? extends Path> getPaths();

    List<String> getAliases();

    Date getStartDate();

    Date getEndDate();

    int getReturnSize();

    Aggregate getAggregationMode();


    List<Aggregate> getColumnAggregationModes();

    ReturnFormat getReturnFormat();

    Flags getQueryFlags();

}
