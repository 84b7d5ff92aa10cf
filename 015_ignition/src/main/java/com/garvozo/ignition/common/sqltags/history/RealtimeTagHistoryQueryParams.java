/*
 * Holds tag history query parameters for a window that ends at the current time, built either from
 * a fixed return size or from an interval length. The interval constructor rounds the range up to
 * whole intervals and derives the number of rows from that. Start and end dates are computed from
 * the clock on each call, so they move between calls.
 */
package com.garvozo.ignition.common.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public class RealtimeTagHistoryQueryParams extends BasicTagHistoryQueryParams {
    
    int rangeLength;
    TimeUnits rangeUnits;
    long intervalLengthMs = 0;
    /**
     * Stays null when the first constructor is used, which makes getReturnSize fall back to the
     * superclass value.
     */
    Integer returnSizeForInterval = null;
    
    public RealtimeTagHistoryQueryParams(List<? extends Path> paths, int rangeLength,
                                         TimeUnits rangeUnits,
                                         int returnSize,
                                         Aggregate aggregationMode,
                                         ReturnFormat returnFormat,
                                         List<String> aliases,
                                         List<Aggregate> colAggModes) {
        super(paths, null, null, returnSize, aggregationMode, returnFormat, aliases, colAggModes);
        this.rangeLength = rangeLength;
        this.rangeUnits = rangeUnits;
    }

    public RealtimeTagHistoryQueryParams(
        List<? extends Path> paths,
        int rangeLength,
        TimeUnits rangeUnits,
        int intervalLength,
        TimeUnits intervalUnits,
        Aggregate aggregationMode,
        ReturnFormat returnFormat,
        List<String> aliases,
        List<Aggregate> colAggModes) {
        super(paths, null, null, 0, null, aggregationMode, returnFormat, aliases, colAggModes);

        long rangeMs = TimeUnits.toMillis(rangeLength, rangeUnits);
        intervalLengthMs = TimeUnits.toMillis(intervalLength, intervalUnits);
        this.rangeUnits = rangeUnits;

        int newRangeLength = rangeLength;
        // A zero interval gives a zero range length and, below, a return size of 0.
        if (intervalLengthMs == 0) {
            newRangeLength = 0;
        } else if (rangeMs % intervalLengthMs > 0) {
            //set rangeLength and returnSizeForInterval precisely so rangeLength is divided evenly by interval
            rangeMs = intervalLengthMs * ((long) Math.floor(rangeMs / (double) intervalLengthMs) + 1L);
            newRangeLength = (int)TimeUnits.fromMillis(rangeMs, rangeUnits);
        }

        this.rangeLength = newRangeLength;

        // For an exact multiple, such as 60 minutes at 5-minute intervals, the range is unchanged
        // and the return size is 12.
        this.returnSizeForInterval = intervalLengthMs == 0 ? 0 : (int)(rangeMs / intervalLengthMs);
    }

    @Override
    public Date getStartDate() {
        if (intervalLengthMs > 0) {
            // Goes back exactly returnSizeForInterval intervals, so the window matches the rounded
            // range.
            return new Date(System.currentTimeMillis() - intervalLengthMs * returnSizeForInterval);
        }
        // Used by the first constructor, and by the interval constructor when the interval is
        // zero.
        return rangeUnits.before(new Date(), rangeLength);
    }
    
    @Override
    public Date getEndDate() {
        return new Date();
    }
    
    @Override
    public int getReturnSize() {
        return returnSizeForInterval != null ? returnSizeForInterval : super.getReturnSize();
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RealtimeTagHistoryQueryParams that = (RealtimeTagHistoryQueryParams) o;

        return rangeLength == that.rangeLength &&
                 intervalLengthMs == that.intervalLengthMs &&
                 rangeUnits == that.rangeUnits &&
                 Objects.equals(returnSizeForInterval, that.returnSizeForInterval);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), rangeLength, rangeUnits, intervalLengthMs, returnSizeForInterval);
    }
}
