/*
 * Adds up the numeric values passed into a time window and reports the total as a good-quality
 * float stamped at the window end. The total is computed on the first getValue call and cached
 * afterward. Entry and exit queries return a fixed zero value rather than the tracked values.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.BasicHistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy.AbstractDataWindow;

public class SumAggWindow extends AbstractDataWindow {

	/**
	 * Field initialisers run after the superclass constructor, so this timestamp is already the
	 * window end time.
	 */
	HistoricalValue ZERO = new BasicHistoricalValue(0.0, DataQuality.GOOD_DATA.getQualityCode(), getEndTime(), DataTypeClass.Float, 0);

	 double runningTotal = 0;
	 HistoricalValue calcValue = null;


	HistoricalValue entryValue = null;
	HistoricalValue lastValue = null;

	 public SumAggWindow(long start, long end) {
		super(start, end);
	}

	@Override
	 public boolean hasMore(int level) {
		return false;
	}

	@Override
	 public HistoricalValue getValue(int level) {
		if( calcValue == null ) {
			calculate();
		}
		return calcValue;
	}

	@Override
	 public HistoricalValue getEntryValue() {
		return ZERO;
	}

	@Override
	 public HistoricalValue getExitValue() {
		return ZERO;
	}

	@Override
	public void initialize(HistoricalValue entryValue) {
		// Storing the entry first keeps addValue from replacing it. It joins the total only when
		// its timestamp falls after the window start.
		this.entryValue = entryValue;
		if (entryValue != null && entryValue.getTimestamp() > getStartTime()) {
			addValue(entryValue);
		}
	}

	@Override
	public void finalize(HistoricalValue trailingValue) {
	}

	@Override
	public void addValue(HistoricalValue value) {
		// No quality check is made here, so every value added counts toward the total.
		runningTotal += TypeUtilities.toDouble(value.getValue());

		if (entryValue == null) {
			entryValue = value;
		}
		lastValue = value;
	}

	protected void calculate() {
		calcValue = new BasicHistoricalValue(runningTotal, DataQuality.GOOD_DATA.getQualityCode(), getEndTime(), DataTypeClass.Float, 0);
	}
}
