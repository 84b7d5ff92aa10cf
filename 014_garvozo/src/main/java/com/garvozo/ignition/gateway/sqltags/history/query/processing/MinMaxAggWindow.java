/*
 * Tracks the lowest and highest numeric values in a time window, plus the earliest and latest raw
 * values by timestamp. addValue flattens value groups and updates min and max by numeric
 * comparison. getValue then returns the two extremes in time order, using isMinFirst. The nested
 * subclasses share the same tracking but report only one extreme.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValueGroup;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy.AbstractDataWindow;

public class MinMaxAggWindow extends AbstractDataWindow {

	HistoricalValue min;
	HistoricalValue max;

	HistoricalValue entryVal;
	HistoricalValue lastVal;

	public MinMaxAggWindow(long start, long end) {
		super(start, end);
	}

	public boolean hasMore(int level) {
		// Only level 0 reports more, and only once both extremes exist, so level 1 can yield the
		// second extreme.
		return level == 0 && min != null && max != null;
	}

	protected boolean isMinFirst() {
		if( min != null && max != null ) {
			// On a timestamp tie, min goes first if it carries flag bit 0x40 or 0x20, or if max
			// carries bit 4. If either extreme is missing, min counts as first.
			if( min.getTimestamp() == max.getTimestamp() ) {
				boolean minIsEarly = (min.getFlags() & 0x40) > 0 || (min.getFlags() & 0x20) > 0;
				boolean maxIsExit = (max.getFlags() & 4) > 0;
				return minIsEarly || maxIsExit; // prefer the early value first, then the exit value
			} else {
				return min.getTimestamp() < max.getTimestamp();
			}
		}
		return true;
	}

	public HistoricalValue getValue(int level) {
		if (level < 0) {
			return entryVal;
		} else {
			// Negative levels give the entry value. Even levels give the earlier extreme and odd
			// levels the later one, falling back to the earlier one when only one extreme exists.
			HistoricalValue primary = max != null && !isMinFirst() ? max : min;
			HistoricalValue secondary = primary == min ? max : min;
			if (level % 2 == 1 && secondary != null) {
				return secondary;
			} else {
				return primary;
			}
		}
	}

	public HistoricalValue getEntryValue() {
		return entryVal;
	}

	public HistoricalValue getExitValue() {
		return lastVal;
	}

	public void initialize(HistoricalValue entryValue) {
		if (entryValue.getTimestamp() > getStartTime()) {
			addValue(entryValue);
		}
	}

	public void finalize(HistoricalValue trailingValue) {
		if (trailingValue.getTimestamp() < getEndTime()) {
			addValue(trailingValue);
		}
	}

	public void addValue(HistoricalValue value) {

		if( value instanceof HistoricalValueGroup ) {
			HistoricalValueGroup g = (HistoricalValueGroup) value;
			for( int i = 0; i < g.length(); i++ ) {
				addValue(g.get(i));
			}
			return;
		}

		// With 5, 3, 8: 5 becomes min; 3 is lower, so 5 moves to max and 3 becomes min; 8 exceeds
		// 5 and replaces max. A value equal to a lone min still fills max, because max is null.
		if( min == null ) {
			min = value;
			// We'll determine if max isn't supposed to be min when we compare it, or the caller does getValue()
		} else {
			if( isMin(value) ) {
				if( max == null ) {
					max = min;
				}
				min = value;
			} else if( max == null || isMax(value) ) {
				max = value;
			}
		}

		if( isLatest(value) ) {
			lastVal = value;
		}

		if( isEntry(value) ) {
			entryVal = value;
		}
	}

	protected boolean isMin(HistoricalValue val) {
		return TypeUtilities.toDouble(val.getValue()) < TypeUtilities.toDouble(min.getValue());
	}

	protected boolean isMax(HistoricalValue val) {
		return TypeUtilities.toDouble(val.getValue()) > TypeUtilities.toDouble(max.getValue());
	}

	/**
	 * A value becomes the entry if none is set, if it is strictly earlier, or if it has flag bit
	 * 0x40 and is no later than the current entry. isLatest mirrors this with flag bit 4.
	 */
	protected boolean isEntry(HistoricalValue val) {
		return entryVal == null || (val.getFlags() & 0x40) > 0 && val.getTimestamp() <= entryVal.getTimestamp() || val.getTimestamp() < entryVal.getTimestamp();
	}

	protected boolean isLatest(HistoricalValue val) {
		return lastVal == null || (val.getFlags() & 4) > 0 && val.getTimestamp() >= lastVal.getTimestamp() || val.getTimestamp() > lastVal.getTimestamp();
	}


	/*=========================SUB CLASSES+===================*/

	static protected class MinOrMaxAggregationWindow extends MinMaxAggWindow {

		boolean isMin;

		public MinOrMaxAggregationWindow(long startTime, long endTime, boolean isMin) {
			super(startTime, endTime);
			this.isMin = isMin;
		}

		public boolean hasMore(int level) {
			return false;
		}

		/**
		 * With a single value, max stays null, so even a max window returns min.
		 */
		public HistoricalValue getValue(int level) {
			return (!isMin && max != null) ? max : min;
		}
	}

	static public class MinAggregationWindow extends MinMaxAggWindow.MinOrMaxAggregationWindow {
		public MinAggregationWindow(long startTime, long endTime) {
			super(startTime, endTime, true);
		}
	}

	static public class MaxAggregationWindow extends MinMaxAggWindow.MinOrMaxAggregationWindow {
		public MaxAggregationWindow(long startTime, long endTime) {
			super(startTime, endTime, false);
		}
	}
}
