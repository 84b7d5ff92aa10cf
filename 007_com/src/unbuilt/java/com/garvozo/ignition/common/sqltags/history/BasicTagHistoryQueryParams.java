package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.TimeUnits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The parameters for a history query of the tag system.
 */
public class BasicTagHistoryQueryParams implements TagHistoryQueryParams, Serializable {
    List<? extends Path> paths;
    List<String> aliases;
    List<Aggregate> aggregationModes;
    Date startDate;
    Date endDate;
    int returnSize;
    Aggregate aggregationMode;
    ReturnFormat returnFormat;
    Flags queryFlags;


    public BasicTagHistoryQueryParams() {
        returnSize = 1;
        aggregationMode = AggregationMode.LastValue;
        returnFormat = ReturnFormat.Wide;
        queryFlags = new Flags();
    }

    public BasicTagHistoryQueryParams(TagHistoryQueryParams copy) {
        this(copy, copy.getPaths());
    }

    public BasicTagHistoryQueryParams(TagHistoryQueryParams base, List<? extends Path> newPaths) {
        // The lists are copied, but the dates and Flags are shared with the base.
        this.paths = newPaths == null ? null : new ArrayList<Path>(newPaths);
        this.aliases = base.getAliases() == null ? null : new ArrayList<String>(base.getAliases());
        this.startDate = base.getStartDate();
        this.endDate = base.getEndDate();
        this.returnSize = base.getReturnSize();
        this.aggregationMode = base.getAggregationMode();
        this.returnFormat = base.getReturnFormat();
        // queryFlags is shared, so setting a flag on the copy also changes the original.
        this.queryFlags = base.getQueryFlags();
        this.aggregationModes = base.getColumnAggregationModes() == null ? null : new ArrayList<Aggregate>(base.getColumnAggregationModes());
    }


    /**
     * Constructor.
     * @param paths the full tag paths to query.
     * @param startDate the start date for the query.
     * @param endDate the end date for the query.
     * @param returnSize the return size for the query.
     * @param aggregationMode the aggregation mode (for return size != 1)
     */
    public BasicTagHistoryQueryParams(
            List<? extends Path> paths, Date startDate, Date endDate, int returnSize,
            Aggregate aggregationMode,
            ReturnFormat returnFormat,
            List<String> aliases,
            List<Aggregate> columnAggregationModes) {
        this.paths = paths;
        this.aliases = aliases;
        this.startDate = startDate;
        this.endDate = endDate;
        this.returnSize = returnSize;
        this.aggregationMode = aggregationMode;
        this.returnFormat = returnFormat;
        this.queryFlags = new Flags();
        this.aggregationModes = columnAggregationModes;
    }

    /**
     * Constructor. The end date is extended to a whole number of intervals past the start date,
     * and the return size is derived from the interval count.
     * @param paths the full tag paths to query.
     * @param startDate the start date for the query.
     * @param endDate the end date for the query.
     * @param intervalLength the length of each interval.
     * @param intervalUnits the units of the interval length.
     * @param aggregationMode the aggregation mode
     */
    public BasicTagHistoryQueryParams(
            List<? extends Path> paths, Date startDate, Date endDate,
            int intervalLength, TimeUnits intervalUnits,
            Aggregate aggregationMode,
            ReturnFormat returnFormat,
            List<String> aliases,
            List<Aggregate> columnAggregationModes) {
        this.paths = paths;
        this.aliases = aliases;
        this.startDate = startDate;
        this.aggregationMode = aggregationMode;
        this.returnFormat = returnFormat;
        this.queryFlags = new Flags();

        Date modifiedEnd = endDate;
        int modifiedRetSize = 0;
        // If any input is missing or the interval is not positive, the end date is kept and the
        // return size stays 0.
        if(startDate != null && endDate != null && intervalLength > 0 && intervalUnits != null) {
            long start = startDate.getTime();
            long end = endDate.getTime();
            double interval = TimeUnits.toMillis((double) intervalLength, intervalUnits);
            long diff = end - start;
            // The end moves up to the next whole interval strictly past the original end. For
            // start 0, end 25 and interval 10, floor(2.5 + 1) is 3, giving end 30 and a return
            // size of 3; an end of exactly 20 also gives 30, one bucket more.
            end = start + (long)(interval * Math.floor((diff / interval) + 1));
            modifiedEnd = new Date(end);
            modifiedRetSize = (int)Math.floor((end - start) / interval);
        }
        this.endDate = modifiedEnd;
        this.returnSize = modifiedRetSize;
        this.aggregationModes = columnAggregationModes;
    }

    public List<? extends Path> getPaths() {
        // Returns an empty list rather than null, to satisfy @Nonnull on the interface.
        return this.paths != null ? paths : Collections.<Path>emptyList();
    }

    public void setPaths(List<? extends Path> paths) {
        this.paths = paths;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getReturnSize() {
        // When calculations are requested, a single bucket is used.
        return returnFormat == ReturnFormat.Calculations ? 1 : returnSize;
    }

    public void setReturnSize(int returnSize) {
        this.returnSize = returnSize;
    }

    public Aggregate getAggregationMode() {
        return aggregationMode;
    }

    public void setAggregationMode(Aggregate aggregationMode) {
        this.aggregationMode = aggregationMode;
    }

    public ReturnFormat getReturnFormat() {
        return returnFormat;
    }

    public void setReturnFormat(ReturnFormat returnFormat) {
        this.returnFormat = returnFormat;
    }

    public Flags getQueryFlags() {
        return queryFlags;
    }

    public void setQueryFlags(Flags queryFlags) {
        // A null argument is replaced, so getQueryFlags never returns null after this setter runs.
        this.queryFlags = (queryFlags == null) ? new Flags() : queryFlags;
    }

    @Override
    public List<Aggregate> getColumnAggregationModes() {
        return aggregationModes;
    }

    public void setColumnAggregationModes(List<Aggregate> modes) {
        this.aggregationModes = modes;
    }

    @Override
    public String toString() {
        return "BasicTagHistoryQueryParams{" +
                "paths=" + paths +
                ", aliases=" + aliases +
                ", aggregationModes=" + aggregationModes +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", returnSize=" + returnSize +
                ", aggregationMode=" + aggregationMode +
                ", returnFormat=" + returnFormat +
                ", queryFlags=" + queryFlags +
                '}';
    }
}
