package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.BasicHistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy.AbstractDataWindow;

public class TimeWeightAvgWindow extends AbstractDataWindow {

	boolean includeBadQual = false;

	Double lastValue = null;
	long lastTime = 0;

	HistoricalValue entry;
	HistoricalValue lastRaw;
	double runningValue = 0;

	int goodCount = 0;
	DataQuality errorQual = DataQuality.GOOD_DATA;

	public TimeWeightAvgWindow(long start, long end) {
		super(start, end);
		// Weighting starts from the window start until the first value arrives.
		lastTime = start;
	}

	public void initialize(HistoricalValue entryValue) {
	}

	public void finalize(HistoricalValue trailingValue) {
		// The trailing value carries the last value forward up to the end time.
		addValue(trailingValue);
	}

	public boolean hasMore(int level) {
		return false;
	}

	public HistoricalValue getValue(int level) {
		// Add in the remaining portion of the window up to the end time
		updateValue(getEndTime(), lastValue);
		// With no convertible good values the last raw value is returned instead of an average.
		return goodCount > 0 ? new BasicHistoricalValue(runningValue, errorQual.getQualityCode(), getEndTime(), DataTypeClass.Float, 0) : lastRaw;
	}

	public HistoricalValue getEntryValue() {
		return entry;
	}

	public HistoricalValue getExitValue() {
		return lastRaw;
	}

	public void addValue(HistoricalValue value) {
		if( value == null ) return;
		if( entry == null ) entry = value;
		if( value.getTimestamp() <= getEndTime() ) {  // If value.timestamp == endTime, we'll still use it for the final value
			lastRaw = value;
			if ( includeBadQual || value.getQuality().isGood() ) {
				Double dv = toDouble(value.getValue());
				if (dv != null) {
					goodCount++;
					updateValue(value.getTimestamp(), dv);
				}
			}
		}
	}

	protected void updateValue( long time, Double value ) {
		// Once weighting reaches the end time, further calls, including repeated getValue calls,
		// add nothing more.
		if( lastTime >= getEndTime() ) return; // We have hit or extended the end time, do not update
		if( time > getStartTime() && lastValue != null ) {
			// Clamp the time to the window end
			if( time > getEndTime() ) time = getEndTime();
			long timeDiff = time - lastTime;
			// we intentionally double() the time diff to get a floating point result
			double timePct = (double) timeDiff / (getEndTime() - getStartTime());
			runningValue += lastValue * timePct;
			lastValue = value;
			lastTime = time;
		} else {
			// Just get the new value in there
			lastValue = value;
			// A value at or before the start covers the window from its start onward.
			lastTime = getStartTime();  // Weighting begins at the start of the window
		}
	}

	protected Double toDouble(Object value) {
		try {
			return TypeUtilities.toDouble(value);
		} catch(Exception e) {
			// A conversion failure marks the whole result with conversion-error quality, even
			// though the value is skipped.
			errorQual = DataQuality.TYPE_CONVERSION_ERROR;
			return null;
		}
	}
}
