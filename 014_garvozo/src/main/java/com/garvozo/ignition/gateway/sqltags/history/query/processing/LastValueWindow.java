/*
 * Keeps the most recent value passed to addValue as both the window's result and its exit value,
 * and the first value passed as its entry value. The level argument is ignored, and no further
 * levels are offered.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy.AbstractDataWindow;

/**
 * Returns the last value in the window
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

	/**
	 * Entry and trailing values are ignored here, so only values passed through addValue count.
	 */
	public void initialize(HistoricalValue entryValue) {
	}

	public void finalize(HistoricalValue trailingValue) {
	}

	public void addValue(HistoricalValue value) {
		// The first value passed in becomes the entry value
		if (entry == null ) {
			entry = value;
		}
		this.value = value;
	}
}
