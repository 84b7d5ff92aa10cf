/*
 * Holds one page of log events together with an estimated total count. The one-argument
 * constructor leaves the estimate at 0.
 */
package com.garvozo.ignition.common.logging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogResults implements Serializable {
    private static final long serialVersionUID = 1L;

    List<LogEvent> events;

    int estimatedTotalResults;

    public LogResults(List<LogEvent> events) {
        this.events = events;
        this.estimatedTotalResults = 0;
    }

    public LogResults(List<LogEvent> events, int estimatedTotalResults) {
        this(events);
        this.estimatedTotalResults = estimatedTotalResults;
    }

    public List<LogEvent> getEvents() {
        // A null list reads as a new empty list on each call, so changes made to it are not kept.
        return events != null ? events : new ArrayList<LogEvent>(0);
    }

    public int getEstimatedTotalResults() {
        return estimatedTotalResults;
    }

}
