/*
 * Adds up the numeric values of every point given to it, with no quality check, and reports the
 * total as one float value stamped at the window end. The total is computed on the first getValue
 * call and then cached. The entry and exit getters both return a fixed zero value rather than the
 * tracked points.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.BasicHistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;

/**
 * A window that calculates the sum of all the values.
 */
public class SumAggWindow extends AbstractDataWindow {
    HistoricalValue zero = new BasicHistoricalValue(0d, QualityCode.Good, getEndTime(), DataTypeClass.Float, 0);
    double runningTotal = 0;

    HistoricalValue calcValue = null;

    HistoricalValue entryValue = null;
    HistoricalValue lastValue = null;

    public SumAggWindow(long start, long end) {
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
        return zero;
    }


    public HistoricalValue getExitValue() {
        return zero;
    }


    public void initialize(HistoricalValue entryValue) {
        // The entry is stored before addValue runs, so addValue keeps it instead of setting it
        // again; a null entry is stored but adds nothing.
        this.entryValue = entryValue;
        if (entryValue != null) {
            // an entry value that lies inside the window counts toward the sum
            if (entryValue.getTimestamp() > getStartTime()) {
                addValue(entryValue);
            }
        }
    }


    public void finalize(HistoricalValue trailingValue) {
        // noop
    }


    public void addValue(HistoricalValue value) {
        // Example: values 2, 3.5 and -1 give a total of 4.5; a window with no values returns 0.0.
        runningTotal += TypeUtilities.toDouble(value.getValue());

        if (entryValue == null)
            entryValue = value;
        lastValue = value;
    }


    protected void calculate() {
        calcValue = new BasicHistoricalValue(runningTotal, QualityCode.Good, getEndTime(), DataTypeClass.Float, 0);
    }
}
