/*
 * Mutable holder for tag history query settings: paths, aliases, date range, return size,
 * aggregation mode, return format and query flags. It can be filled through setters, copied from
 * another params object with optional new paths, or built from an interval. When it is built from
 * an interval, the end date and return size are computed rather than given.
 */
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.Date;
import java.util.List;

public class BasicTagHistoryQueryParams implements TagHistoryQueryParams {

    /**
     * Fields are package-visible, and the setters and constructors store the references they
     * receive without copying them.
     */
    List<TagPath> paths;
    List<String> aliases;
    Date startDate, endDate;
    int returnSize;
    AggregationMode aggregationMode;
    ReturnFormat returnFormat;
    Flags queryFlags;

    public BasicTagHistoryQueryParams(){}

    public BasicTagHistoryQueryParams(TagHistoryQueryParams copy) {
        this(copy, copy.getPaths());
    }

    public BasicTagHistoryQueryParams(TagHistoryQueryParams base, List<TagPath> newPaths) {
        // Only the path list differs from base; every other value, including the query flags
        // object, is whatever base's getters return.
        paths = newPaths;
        aliases = base.getAliases();
        startDate = base.getStartDate();
        endDate = base.getEndDate();
        returnSize = base.getReturnSize();
        aggregationMode = base.getAggregationMode();
        returnFormat = base.getReturnFormat();
        queryFlags = base.getQueryFlags();
    }

    /**
     *
     * @param paths List of TagPaths to query
     * @param startDate Start date
     * @param endDate End date
     * @param returnSize Number of results to return
     * @param aggregationMode Aggregation mode
     * @param returnFormat The format of the returned results, Wide or Tall
     * @param aliases Aliases for the TagPaths
     */
    public BasicTagHistoryQueryParams(List<TagPath> paths, Date startDate, Date endDate, int returnSize, AggregationMode aggregationMode, ReturnFormat returnFormat, List<String> aliases) {
        this.paths = paths;
        this.aliases = aliases;
        this.startDate = startDate;
        this.endDate = endDate;
        this.returnSize = returnSize;
        this.aggregationMode = aggregationMode;
        this.returnFormat = returnFormat;
        // Starts with an empty Flags, so getQueryFlags is non-null after this constructor, unlike
        // after the no-argument one.
        this.queryFlags = new Flags();
    }

    /**
     * Derives the end date and return size from the interval: the end is extended to the next whole interval
     * past the requested end, and the return size is the number of intervals in the range.
     */
    public BasicTagHistoryQueryParams(List<TagPath> paths, Date startDate, Date endDate, int intervalLength, TimeUnits intervalUnits, AggregationMode aggregationMode, ReturnFormat returnFormat, List<String> aliases) {
        this.paths = paths;
        this.aliases = aliases;
        this.startDate = startDate;
        this.aggregationMode = aggregationMode;
        this.returnFormat = returnFormat;
        this.queryFlags = new Flags();
        Date modifiedEnd = endDate;
        int modifiedRetSize = 0;
        // If any input is missing or the interval is not positive, the end date is kept as given
        // and returnSize stays 0.
        if(startDate != null && endDate != null && intervalLength > 0 && intervalUnits != null){
            long start = startDate.getTime();
            long end = endDate.getTime();

            double interval = TimeUnits.toMillis(intervalLength, intervalUnits);

            long diff = end - start;
            // Moves the end to the first interval boundary past the requested end, counted from
            // start. With start 0, end 10000 ms and a 3000 ms interval, floor(3.33 + 1) = 4
            // intervals, so the end becomes 12000. An end already on a boundary still moves one
            // interval further, so an end of 9000 also becomes 12000.
            end = start + (long)(interval * Math.floor((diff/interval)+1));
            modifiedEnd = new Date(end);
            // Counts whole intervals from start to the adjusted end, so the example gives
            // floor(12000 / 3000) = 4 rows.
            modifiedRetSize = (int)Math.floor((end - start)/interval);
        }
        this.endDate = modifiedEnd;
        this.returnSize = modifiedRetSize;
    }

    public List<TagPath> getPaths() {
        return paths;
    }

    public void setPaths(List<TagPath> paths) {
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
        return returnSize;
    }

    public void setReturnSize(int returnSize) {
        this.returnSize = returnSize;
    }

    public AggregationMode getAggregationMode() {
        return aggregationMode;
    }

    public void setAggregationMode(AggregationMode aggregationMode) {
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
        this.queryFlags = queryFlags;
    }
}
