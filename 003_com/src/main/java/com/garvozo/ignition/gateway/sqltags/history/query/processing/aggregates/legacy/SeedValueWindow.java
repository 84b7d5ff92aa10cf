package com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy;

/**
 * A seed/end value window. Only returns the last value seen within the whole range.
 */
public class SeedValueWindow extends LastValueWindow {
    public SeedValueWindow(long queryStartTime) {
        super(0, queryStartTime);
    }


    public long getEndTime() {
        if (value == null)
            return super.getEndTime();

        // Once a value is seen, the end time moves back to that value's timestamp but never past
        // the query start given at construction.
        return Math.min(value.getTimestamp(), super.getEndTime());
    }
}
