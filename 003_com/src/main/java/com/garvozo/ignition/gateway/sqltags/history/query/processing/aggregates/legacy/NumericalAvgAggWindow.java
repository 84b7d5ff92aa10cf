/*
 * Averages the numeric values of good-quality points added to the window and reports the result as
 * one float value stamped at the window end. The average is computed on the first getValue call.
 * The first value at or after the start and the last value added are kept as the entry and exit
 * values. Boundary values passed to initialize and finalize are ignored.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.BasicHistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValueGroup;

/**
 * A window that does a numeric average of all the values in the window.
 */
public class NumericalAvgAggWindow extends AbstractDataWindow {
    double runningTotal = 0;
    int count = 0;
    
    HistoricalValue calcValue = null;
    HistoricalValue entryValue = null;
    HistoricalValue lastValue = null;
    
    boolean allowBadQual = false;
    
    public NumericalAvgAggWindow(long start, long end) {
        super(start, end);
    }
    
    
    public boolean hasMore(int level) {
        return false;
    }
    
    
    public HistoricalValue getValue(int level) {
        if (calcValue == null)
            calculate();
        
        return calcValue;
    }
    
    
    public HistoricalValue getEntryValue() {
        return entryValue;
    }
    
    
    public HistoricalValue getExitValue() {
        return lastValue;
    }
    
    
    public void initialize(HistoricalValue entryValue) {
        // noop
    }
    
    
    public void finalize(HistoricalValue trailingValue) {
        // noop
    }
    
    
    public void addValue(HistoricalValue value) {
        // A group of two or more contributes only its first member with zero flags; if no member
        // has zero flags, the whole group is skipped. Single-member groups fall through and are
        // handled as ordinary values.
        if (value instanceof HistoricalValueGroup && ((HistoricalValueGroup) value).length() > 1) {
            HistoricalValueGroup g = (HistoricalValueGroup) value;
            for (int i = 0; i < g.length(); i++) {
                if (g.get(i).getFlags() == 0) {
                    addValue(g.get(i));
                    return;
                }
            }
            
            return;
        }
        
        if (entryValue == null && value.getTimestamp() >= getStartTime())
            entryValue = value;
        lastValue = value;
        
        // Bad-quality values still update the entry and exit values but stay out of the average.
        if (allowBadQual || value.getQuality().isGood()) {
            runningTotal += TypeUtilities.toDouble(value.getValue());
            count++;
        }
    }
    
    
    protected void calculate() {
        // Example: good values 2 and 4 plus a bad 9 give 6 / 2 = 3.0. With no good values, the
        // last raw value is returned, and it is null if nothing was added. The result is cached,
        // so values added after the first getValue call are not reflected.
        calcValue = (count == 0 ? lastValue : new BasicHistoricalValue(runningTotal / (double) count, QualityCode.Good, getEndTime(), DataTypeClass.Float, 0));
    }
}
