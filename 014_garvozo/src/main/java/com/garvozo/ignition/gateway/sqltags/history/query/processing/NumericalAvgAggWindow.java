/*
 * Computes the arithmetic mean of good-quality numeric values added to a time window, stamped at
 * the window end. It also remembers the first value at or after the window start and the last
 * value seen. The mean is computed on the first getValue call and cached, so values added
 * afterward do not change it.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.BasicHistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValueGroup;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy.AbstractDataWindow;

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
		if( calcValue == null ) {
			calculate();
		}
		return calcValue;
	}

	public HistoricalValue getEntryValue() {
		return entryValue;
	}

	public HistoricalValue getExitValue() {
		return lastValue;
	}

	public void initialize(HistoricalValue entryValue) {
	}

	public void finalize(HistoricalValue trailingValue) {
	}

	public void addValue(HistoricalValue value) {

		// This assumes we don't need the left/right, so just pick the first one without flags
		if( value instanceof HistoricalValueGroup && ((HistoricalValueGroup) value).length() > 1 ) {
			// A group of more than one value contributes only its first member whose flags are
			// zero. If every member is flagged, the whole group is skipped. A group of one is
			// handled as a single value.
			HistoricalValueGroup g = (HistoricalValueGroup) value;
			for( int i = 0; i < g.length(); i++ ) {
				if( g.get(i).getFlags() == 0 ) {
					// We don't need left/right, just pick the first that's not annotated
					addValue(g.get(i));
					return;
				}
			}
			return;
		}

		if( entryValue == null && value.getTimestamp() >= getStartTime() ) {
			entryValue = value;
		}

		lastValue = value;

		// Bad-quality values still update lastValue but are left out of the mean. For example,
		// good 2 and 4 with a bad 100 average to 3.0.
		if( allowBadQual || value.getQuality().isGood() ) {
			runningTotal += TypeUtilities.toDouble(value.getValue());
			count++;
		}
	}

	/**
	 * With no good values, the last raw value, possibly null, is returned in place of an average.
	 */
	protected void calculate() {
		// TODO: No good data, when should we use the last raw value?
		calcValue = count == 0 ? lastValue :
		            new BasicHistoricalValue(runningTotal/count, DataQuality.GOOD_DATA.getQualityCode(), getEndTime(), DataTypeClass.Float, 0);
	}
}
