/*
 * Holds the parameters of one tag history query in mutable fields. The fields are filled by
 * no-argument defaults, by copying another TagHistoryQueryParams, by positional constructors, by
 * setters or by the nested Builder. One constructor works out the end date and return size from an
 * interval length and unit instead of taking them directly. Getters return the stored fields,
 * except that getPaths turns null into an empty list and getReturnSize reports 1 whenever the
 * format is Calculations. equals, hashCode and toString all cover the same nine fields.
 */
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.TimeUnits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

/**
 * A basic POJO querying parameters. Is Serializable so that it can be passed between client and server.
 */
public class BasicTagHistoryQueryParams implements TagHistoryQueryParams, Serializable {

    /**
     * May be null; getPaths hides that from callers by returning an empty list instead.
     */
    List<? extends Path> paths;
    List<String> aliases;
    List<Aggregate> aggregationModes;
    Date startDate;
    Date endDate;
    int returnSize;
    Aggregate aggregationMode;
    ReturnFormat returnFormat;
    Flags queryFlags;

    /**
     * Defaults are one bucket, LastValue, Wide and empty flags; paths, aliases, both dates and the
     * column modes stay null.
     */
    public BasicTagHistoryQueryParams() {
        returnSize = 1;
        aggregationMode = AggregationMode.LastValue;
        returnFormat = ReturnFormat.Wide;
        queryFlags = new Flags();
    }

    /**
     * Goes through copy.getPaths(), so for a source of this class null paths arrive as an empty
     * list.
     */
    public BasicTagHistoryQueryParams(TagHistoryQueryParams copy) {
        this(copy, copy.getPaths());
    }

    /**
     * Paths, aliases and column modes are copied into new ArrayLists, so later edits to the source
     * lists do not show here. Dates and flags are stored as the base returns them, with no copy
     * made here.
     */
    public BasicTagHistoryQueryParams(TagHistoryQueryParams base, List<? extends Path> newPaths) {
        this.paths = newPaths == null ? null : new ArrayList<>(newPaths);
        this.aliases = base.getAliases() == null ? null : new ArrayList<>(base.getAliases());
        this.startDate = base.getStartDate();
        this.endDate = base.getEndDate();
        this.returnSize = base.getReturnSize();
        this.aggregationMode = base.getAggregationMode();
        this.returnFormat = base.getReturnFormat();
        this.queryFlags = base.getQueryFlags();
        this.aggregationModes = base.getColumnAggregationModes() == null ? null : new ArrayList<>(base.getColumnAggregationModes());
    }

    /**
     * Stores every argument as given, lists included, so the caller's lists stay shared; flags
     * always start empty.
     */
    public BasicTagHistoryQueryParams(List<? extends Path> paths, Date startDate, Date endDate,
                                      int returnSize, Aggregate aggregationMode,
                                      ReturnFormat returnFormat, List<String> aliases, List<Aggregate> columnAggregationModes) {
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
     * Instead of a fixed end date and return size, this takes a bucket length and derives both
     * from the start date.
     */
    public BasicTagHistoryQueryParams(List<? extends Path> paths, Date startDate, Date endDate,
                                      int intervalLength, TimeUnits intervalUnits, Aggregate aggregationMode,
                                      ReturnFormat returnFormat, List<String> aliases, List<Aggregate> columnAggregationModes) {

        this.paths = paths;
        this.aliases = aliases;

        this.startDate = startDate;
        this.aggregationMode = aggregationMode;
        this.returnFormat = returnFormat;
        this.queryFlags = new Flags();


        // If either date, the interval length or the unit is missing or not positive, the given
        // end date is kept and the return size is 0.
        Date modifiedEnd = endDate;
        int modifiedRetSize = 0;
        if (startDate != null && endDate != null && intervalLength > 0 && intervalUnits != null) {
            long start = startDate.getTime();
            long end = endDate.getTime();

            // Held as a double so the divisions below keep their fractions until floor is applied.
            double interval = TimeUnits.toMillis(intervalLength, intervalUnits);
            long diff = end - start;

            // Moves the end to the next interval boundary strictly after the given end. For
            // example, start 0, end 25000 and a 10000 ms interval give floor(2.5 + 1) = 3, so end
            // becomes 30000. An exact end of 20000 also becomes 30000. An end 5000 before the
            // start gives floor(0.5) = 0, so the end collapses to the start.
            end = start + (long) (interval * Math.floor((diff / interval) + 1));

            modifiedEnd = new Date(end);
            // Counts whole intervals between start and the adjusted end, which is 3 in both
            // examples above and 0 when the end precedes the start.
            modifiedRetSize = (int) Math.floor((end - start) / interval);
        }

        this.endDate = modifiedEnd;
        this.returnSize = modifiedRetSize;
        this.aggregationModes = columnAggregationModes;
    }

    @Override
    public @NonNull List<? extends Path> getPaths() {
        // Satisfies the interface's non-null contract even when no paths were set.
        return paths != null ? paths : Collections.emptyList();
    }

    public void setPaths(List<? extends Path> paths) {
        this.paths = paths;
    }

    @Override
    public List<String> getAliases() {
        return aliases;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public int getReturnSize() {
        // With the Calculations format this reports 1 whatever was stored; setReturnSize changes
        // only the stored field.
        return (returnFormat == ReturnFormat.Calculations) ? 1 : returnSize;
    }

    public void setReturnSize(int returnSize) {
        this.returnSize = returnSize;
    }

    @Override
    public Aggregate getAggregationMode() {
        return aggregationMode;
    }

    public void setAggregationMode(Aggregate aggregationMode) {
        this.aggregationMode = aggregationMode;
    }

    @Override
    public ReturnFormat getReturnFormat() {
        return returnFormat;
    }

    public void setReturnFormat(ReturnFormat returnFormat) {
        this.returnFormat = returnFormat;
    }

    @Override
    public Flags getQueryFlags() {
        return queryFlags;
    }

    public void setQueryFlags(Flags queryFlags) {
        // Swaps null for an empty Flags, so flags set through this path are never null.
        this.queryFlags = queryFlags == null ? new Flags() : queryFlags;
    }

    @Override
    public List<Aggregate> getColumnAggregationModes() {
        return aggregationModes;
    }

    public void setColumnAggregationModes(List<Aggregate> modes) {
        this.aggregationModes = modes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BasicTagHistoryQueryParams)) return false;
        BasicTagHistoryQueryParams that = (BasicTagHistoryQueryParams) o;
        // Compares the raw returnSize field, not getReturnSize. Two Calculations queries with
        // different stored sizes are therefore unequal, even though both report 1.
        return returnSize == that.returnSize &&
                Objects.equals(paths, that.paths) &&
                Objects.equals(aliases, that.aliases) &&
                Objects.equals(aggregationModes, that.aggregationModes) &&
                Objects.equals(startDate, that.startDate) &&
                Objects.equals(endDate, that.endDate) &&
                Objects.equals(aggregationMode, that.aggregationMode) &&
                returnFormat == that.returnFormat &&
                Objects.equals(queryFlags, that.queryFlags);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal instances hash alike.
        return Objects.hash(paths, aliases, aggregationModes, startDate, endDate, returnSize, aggregationMode, returnFormat, queryFlags);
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

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Any field not set stays at its Java default: returnSize 0 and a null aggregation mode and
     * format. This differs from the no-argument constructor, because build overwrites every field.
     */
    public static class Builder {
        private List<? extends Path> paths;
        private List<String> aliases;
        private List<Aggregate> aggregationModes;
        private Date startDate;
        private Date endDate;
        private int returnSize;
        private Aggregate aggregationMode;
        private ReturnFormat returnFormat;
        private Flags queryFlags;

        private Builder() {
        }

        public Builder paths(List<? extends Path> paths) {
            this.paths = paths;
            return this;
        }

        public Builder aliases(List<String> aliases) {
            this.aliases = aliases;
            return this;
        }

        public Builder aggregationModes(List<Aggregate> aggregationModes) {
            this.aggregationModes = aggregationModes;
            return this;
        }

        public Builder startDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder endDate(Date endDate) {
            this.endDate = endDate;
            return this;
        }

        public Builder returnSize(int returnSize) {
            this.returnSize = returnSize;
            return this;
        }

        public Builder aggregationMode(Aggregate aggregationMode) {
            this.aggregationMode = aggregationMode;
            return this;
        }

        public Builder returnFormat(ReturnFormat returnFormat) {
            this.returnFormat = returnFormat;
            return this;
        }

        public Builder queryFlags(Flags queryFlags) {
            this.queryFlags = queryFlags;
            return this;
        }

        public BasicTagHistoryQueryParams build() {
            BasicTagHistoryQueryParams params = new BasicTagHistoryQueryParams();
            params.paths = paths;
            params.aliases = aliases;
            params.aggregationModes = aggregationModes;
            params.startDate = startDate;
            params.endDate = endDate;
            params.returnSize = returnSize;
            params.aggregationMode = aggregationMode;
            params.returnFormat = returnFormat;
            // A builder without flags still yields a non-null, empty Flags.
            params.queryFlags = Objects.requireNonNullElseGet(queryFlags, Flags::new);
            return params;
        }
    }
}
