package com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy;

import com.garvozo.ignition.gateway.sqltags.history.query.processing.DataWindow;

/**
 * Base of the legacy aggregation windows: holds the time range the window covers. The range is set before any
 * subclass field is initialized, so subclasses may read it in their field initializers.
 */
public abstract class AbstractDataWindow implements DataWindow {
    private final long startTime;
    private final long endTime;

    /**
     * Start and end are not checked against each other; the range is kept as given.
     */
    protected AbstractDataWindow(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        // Uses the concrete subclass name; for example, start 0 and end 1000 print as
        // SubclassName[0 - 1000].
        return String.format("%s[%d - %d]", getClass().getSimpleName(), startTime, endTime);
    }
}
