package com.garvozo.ignition.gateway.sqltags.history.query.processing;

/**
 * This trivial subclass of LastValueWindow will ensure that its partial results can be aggregated by making end time
 * be MIN(time,endtime), where time is the timestamp of the stored value and endtime is the query start time.
 */
public class SeedValueWindow extends LastValueWindow  {
	public SeedValueWindow(long queryStartTime) {
		super(0, queryStartTime);
	}

	public long getEndTime() {
		// Before any value arrives, the end is the query start time.
		if( value == null ) {
			return super.getEndTime();
		} else {
			// We know value != null at this point
			return Math.min(value.getTimestamp(), super.getEndTime());
		}
	}
}
