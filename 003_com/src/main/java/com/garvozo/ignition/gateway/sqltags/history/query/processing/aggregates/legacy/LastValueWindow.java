/*
 * Keeps only the earliest and latest values passed to addValue. The latest is reported as the
 * single result and as the exit value, and the earliest as the entry value. Boundary values given
 * to initialize and finalize are ignored.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy;

import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;

/**
 * A window that returns the last value seen.
 */
public class LastValueWindow extends AbstractDataWindow {
    HistoricalValue value;
    HistoricalValue entry;
    
    public LastValueWindow(long start, long end) {
        super(start, end);
    }
    
    
    public boolean hasMore(int level) {
        return false;
    }
    
    
    public HistoricalValue getValue(int level) {
        return value;
    }
    
    
    public HistoricalValue getEntryValue() {
        return entry;
    }
    
    public HistoricalValue getExitValue() {
        return value;
    }
    
    
    public void initialize(HistoricalValue entryValue) {
        // noop
    }
    
    
    public void finalize(HistoricalValue trailingValue) {
        // noop
    }
    
    
    public void addValue(HistoricalValue value) {
        // Only the first value added sets the entry, so later values never replace it; before any
        // add, all three getters return null.
        if (this.entry == null)
            this.entry = value;
        
        this.value = value;
    }
}
