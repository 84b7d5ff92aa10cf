/*
 * Describes a history query whose window always ends at the current moment, so start and end dates
 * are computed on each call rather than stored. One constructor takes a fixed return size and
 * range. The other takes an interval, rounds the range up to a whole number of intervals, and
 * derives the return size from it. getStartDate and getReturnSize use the interval-derived values
 * whenever an interval was given.
 */
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.Date;
import java.util.List;

/**
 * A subclass of {@link BasicTagHistoryQueryParams} that represents a real-time query.
 * This query uses a range relative to the current time to determine start/end dates.
 */
public class RealtimeTagHistoryQueryParams extends BasicTagHistoryQueryParams {
    int rangeLength;
    TimeUnits rangeUnits;
    long intervalLengthMs = 0;
    Integer returnSizeForInterval = null;

    public RealtimeTagHistoryQueryParams(List<? extends Path> paths, int rangeLength, TimeUnits rangeUnits, int returnSize, Aggregate aggregationMode,
                                         ReturnFormat returnFormat, List<String> aliases, List<Aggregate> colAggModes) {
        // Both dates are passed as null. returnSizeForInterval stays null, so getReturnSize falls
        // back to the base value.
        super(paths, null, null, returnSize, aggregationMode, returnFormat, aliases, colAggModes);
        this.rangeLength = rangeLength;
        this.rangeUnits = rangeUnits;
    }

    public RealtimeTagHistoryQueryParams(List<? extends Path> paths, int rangeLength, TimeUnits rangeUnits, int intervalLength,
                                         TimeUnits intervalUnits, Aggregate aggregationMode, ReturnFormat returnFormat,
                                         List<String> aliases, List<Aggregate> colAggModes) {
        // Because the dates are null, the base constructor skips its end-date adjustment and sets
        // its own return size to 0.
        super(paths, null, null, 0, null, aggregationMode, returnFormat, aliases, colAggModes);
        long rangeMs = TimeUnits.toMillis((double) rangeLength, rangeUnits);
        intervalLengthMs = TimeUnits.toMillis((double) intervalLength, intervalUnits);
        this.rangeUnits = rangeUnits;

        // The range length needs to be modified so that it's a perfect multiple of the interval length,
        // otherwise we'll end up with off-the-grid timestamps.
        int modifiedRange = rangeLength;
        // A zero interval gives a zero range and a return size of 0, which avoids taking a modulo
        // or dividing by zero.
        if (intervalLengthMs == 0) {
            modifiedRange = 0;
        } else if (rangeMs % intervalLengthMs > 0) {
            // For example, a range of 600000 ms with an interval of 420000 ms leaves a remainder.
            // floor(1.43) + 1 = 2, so rangeMs becomes 840000 and the return size becomes 2.
            rangeMs = intervalLengthMs * ((long) Math.floor((double) rangeMs / intervalLengthMs) + 1L);
            modifiedRange = (int) TimeUnits.fromMillis(rangeMs, rangeUnits);
        }

        this.rangeLength = modifiedRange;
        this.returnSizeForInterval = intervalLengthMs == 0 ? 0 : (int) (rangeMs / intervalLengthMs);
    }

    @Override
    public Date getStartDate() {
        if (intervalLengthMs > 0) {
            // Continuing the example, the start is 420000 × 2 = 840000 ms before now.
            return new Date(System.currentTimeMillis() - intervalLengthMs * returnSizeForInterval);
        }
        // This branch is reached when no positive interval was set, as with the fixed-return-size
        // constructor.
        return rangeUnits.before(new Date(), rangeLength);
    }

    @Override
    public Date getEndDate() {
        // Each call takes a new "now", so a start and an end read in separate calls come from
        // slightly different instants.
        return new Date();
    }

    @Override
    public int getReturnSize() {
        return (this.returnSizeForInterval != null ? this.returnSizeForInterval : super.getReturnSize());
    }
}
