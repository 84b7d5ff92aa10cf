/*
 * Tracks the lowest and highest numeric values passed in, plus the earliest and latest values by
 * timestamp, and reports min and max as two results ordered in time. addValue flattens groups into
 * their members. initialize and finalize feed boundary values in only when they fall strictly
 * inside the window. getValue gives the earlier extreme for even levels and the later one for odd
 * levels. The nested subclasses reuse the same tracking but report a single extreme.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValueGroup;

/**
 * A window that figures out the min and max values in a range.
 * The results are returned in the order they occurred in time.
 */
public class MinMaxAggWindow extends AbstractDataWindow {
    HistoricalValue min;
    HistoricalValue max;

    HistoricalValue entryVal;

    HistoricalValue lastVal;
    
    
    public MinMaxAggWindow(long start, long end) {
        super(start, end);
    }
    
    
    public boolean hasMore(int level) {
        // A second result is signalled at level 0 only once both extremes exist, so a window
        // holding a single value yields one point.
        return level == 0 && min != null && max != null;
    }
    
    
    /**
     * A decision matrix to decide if the min value is first
     */
    protected boolean isMinFirst() {
        // With an extreme missing, min is treated as first, so getValue falls back to it.
        if (min == null || max == null)
            return true;
        
        // On a timestamp tie, flag bits decide: min goes first if it carries bit 0x40 or 0x20, or
        // if max carries bit 4.
        if (min.getTimestamp() == max.getTimestamp()) {
            boolean minIsEarly = (min.getFlags() & 0x40) > 0 || (min.getFlags() & 0x20) > 0;
            boolean maxIsExit = (max.getFlags() & 4) > 0;
            return minIsEarly || maxIsExit;
        } else {
            return min.getTimestamp() < max.getTimestamp();
        }
    }
    
    
    public HistoricalValue getValue(int level) {
        // Negative levels return the entry value instead of an extreme.
        if (level < 0) {
            return this.entryVal;
        }

        // a is the earlier extreme and b the later; if max is null both resolve to min. Example:
        // min 3 at t=20 and max 9 at t=10 give level 0 = 9 and level 1 = 3.
        HistoricalValue a = max != null && !isMinFirst() ? max : min;
        HistoricalValue b = (a == min ? max : min);
        return ((level % 2) == 1 && b != null ? b : a);
    }
    
    
    public HistoricalValue getEntryValue() {
        return entryVal;
    }
    
    public HistoricalValue getExitValue() {
        return lastVal;
    }
    
    
    public void initialize(HistoricalValue entryValue) {
        // The entry value counts only when it is strictly after the window start.
        if (entryValue.getTimestamp() > getStartTime()) {
            addValue(entryValue);
        }
    }
    
    
    public void finalize(HistoricalValue trailingValue) {
        // The trailing value counts only when it is strictly before the window end.
        if (trailingValue.getTimestamp() < getEndTime()) {
            addValue(trailingValue);
        }
    }
    
    
    public void addValue(HistoricalValue value) {
        if (value instanceof HistoricalValueGroup) {
            HistoricalValueGroup g = (HistoricalValueGroup) value;
            for (int i = 0; i < g.length(); i++) {
                addValue(g.get(i));
            }
            return;
        } else {
            // Example: adding 5 then 3 sets min to 5, then moves 5 into max and sets min to 3;
            // adding 5 then 7 sets max to 7. A second value equal to min still fills the empty
            // max.
            if (min == null) {
                min = value;
            } else if (isMin(value)) {
                if (max == null) {
                    max = min;
                }

                min = value;
            } else if (max == null || isMax(value)) {
                max = value;
            }

            // Entry and exit tracking runs for every leaf value, whether or not it changed an
            // extreme.
            if (isLatest(value)) {
                lastVal = value;
            }

            if (isEntry(value)) {
                entryVal = value;
            }
        }
    }
    
    
    protected boolean isMin(HistoricalValue val) {
        return TypeUtilities.toDouble(val.getValue()) < TypeUtilities.toDouble(min.getValue());
    }
    
    
    protected boolean isMax(HistoricalValue val) {
        return TypeUtilities.toDouble(val.getValue()) > TypeUtilities.toDouble(max.getValue());
    }
    
    
    protected boolean isEntry(HistoricalValue val) {
        // The earliest timestamp wins; on a tie, a value with bit 0x40 replaces the current entry.
        return entryVal == null ||
                (val.getFlags() & 0x40) > 0 && val.getTimestamp() <= entryVal.getTimestamp() ||
                val.getTimestamp() < entryVal.getTimestamp();
    }


    protected boolean isLatest(HistoricalValue val) {
        // The latest timestamp wins; on a tie, a value with bit 4 replaces the current exit value.
        return lastVal == null ||
                (val.getFlags() & 4) > 0 && val.getTimestamp() >= lastVal.getTimestamp() ||
                val.getTimestamp() > lastVal.getTimestamp();
    }
    


    protected static class MinOrMaxAggregationWindow extends MinMaxAggWindow {
        boolean isMin;
        
        public MinOrMaxAggregationWindow(long start, long end, boolean isMin) {
            super(start, end);
            
            this.isMin = isMin;
        }

        @Override
        public boolean hasMore(int level) {
            return false;
        }

        @Override
        public HistoricalValue getValue(int level) {
            
            // After a single value only min is set, so a max window returns min until a second
            // value fills max.
            return !isMin && max != null ? max : min;
        }
    }
    
    
    public static class MinAggregationWindow extends MinMaxAggWindow.MinOrMaxAggregationWindow {
        public MinAggregationWindow(long start, long end) {
            super(start, end, true);
        }
    }
    
    
    public static class MaxAggregationWindow extends MinMaxAggWindow.MinOrMaxAggregationWindow {
        public MaxAggregationWindow(long start, long end) {
            super(start, end, false);
        }
    }
}
