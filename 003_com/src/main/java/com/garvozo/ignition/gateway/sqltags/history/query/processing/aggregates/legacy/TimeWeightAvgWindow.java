/*
 * Computes a time-weighted average over the window, weighting each good numeric value by the
 * fraction of the window it holds until the next value arrives. addValue records the raw entry and
 * exit points and feeds good values to updateValue, which accumulates the weighted total. finalize
 * adds the trailing value, and getValue closes the final segment at the window end. When no good
 * value was seen, the last raw value or a stale null value is returned instead.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.BasicHistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;

/**
 * A window that figures out the time-weighted average.
 */
public class TimeWeightAvgWindow extends AbstractDataWindow {
    
    boolean includeBadQual = false;
    Double lastValue = null;
    long lastTime = 0L;
    HistoricalValue entry;
    HistoricalValue lastRaw;
    double runningValue = 0.0;
    int goodCount = 0;
    /**
     * This becomes a type-conversion error once any value fails conversion, and the averaged
     * result then carries that quality.
     */
    QualityCode errorQual = QualityCode.Good;
    
    public TimeWeightAvgWindow(long start, long end) {
        super(start, end);
        // lastTime marks where the current segment began, starting at the window start.
        lastTime = start;
    }
    
    public void initialize(HistoricalValue entryValue) {
        // noop
    }
    
    
    public void finalize(HistoricalValue trailingValue) {
        addValue(trailingValue);
    }
    
    
    public boolean hasMore(int level) {
        return false;
    }
    
    
    public HistoricalValue getValue(int level) {
        updateValue(getEndTime(), lastValue);
        
        if (goodCount > 0) {
            return new BasicHistoricalValue(runningValue, errorQual, getEndTime(), DataTypeClass.Float, 0);
        } else {
            return lastRaw == null ? new BasicHistoricalValue(null, QualityCode.Bad_Stale, getEndTime(), DataTypeClass.Float, 0) : lastRaw;
        }
    }
    
    
    public HistoricalValue getEntryValue() {
        return entry;
    }
    
    
    public HistoricalValue getExitValue() {
        return lastRaw;
    }
    
    
    public void addValue(HistoricalValue value) {
        if (value == null)
            return;
        
        // The entry is the first non-null value added, and it is set even when that value lies
        // past the window end.
        if (entry == null)
            entry = value;
        
        if (value.getTimestamp() > getEndTime()) {
            // values past the end of the window are not used
            return;
        }
        
        lastRaw = value;
        
        if (includeBadQual || value.getQuality().isGood()) {
            Double dv = toDouble(value.getValue());
            if (dv != null) {
                goodCount++;
                updateValue(value.getTimestamp(), dv);
            }
        }
    }
    
    
    protected void updateValue(long time, Double value) {
        if (lastTime >= getEndTime()) // already done with this.
            return;
        
        // The first value, or any value at or before the start, is taken to hold from the window
        // start, with no weight added yet.
        if (time <= getStartTime() || lastValue == null) {
            lastValue = value;
            lastTime = getStartTime();
        } else {
            if (time > getEndTime())
                time = getEndTime();
            
            // Example: window 0 to 100, value 10 at t=0, then 20 at t=50 adds 10 × 0.5 = 5;
            // getValue then adds 20 × 0.5 = 10, for a result of 15. Once lastTime reaches the end,
            // later calls return early, so repeated getValue calls add no extra weight.
            long timeDiff = time - lastTime;
            double timePct = (double) timeDiff / (double) (getEndTime() - getStartTime());
            
            runningValue += (lastValue * timePct);
            
            lastValue = value;
            lastTime = time;
        }
    }
    
    
    /**
     * A failed conversion returns null so the value is skipped, and it marks the window's quality
     * as a conversion error.
     */
    protected Double toDouble(Object value) {
        try {
            return TypeUtilities.toDouble(value);
        } catch (Exception e) {
            errorQual = QualityCode.Error_TypeConversion;
            return null;
        }
    }
}
