/*
 * Groups timelines and answers combined queries: how many of them cover a time, and the earliest
 * next event among them.
 */
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.Collection;

public class TimelineSet {

	protected Collection<Timeline> timelines;

	public TimelineSet(Collection<Timeline> timelines) {
		this.timelines = timelines;
	}
	
	public void merge(TimelineSet other) {
		if (other.timelines != null && other.timelines.size() > 0) {
			// Copying first leaves the original collection untouched, even when it is shared or
			// unmodifiable.
			this.timelines = new ArrayList<Timeline>(this.timelines);
			this.timelines.addAll(other.timelines);
		}
	}

	public int hitCount(long time) {
		int cnt = 0;
		for (Timeline t : timelines) {
			if (t.covered(time)) {
				cnt++;
			}
		}
		return cnt;
	}
	
	public long nextEvent(long time) {
	    // Stays Long.MAX_VALUE when there are no timelines.
	    long ret = Long.MAX_VALUE;
	    for (Timeline t : timelines) {
	        ret = Math.min(t.nextEvent(time), ret);
	    }
	    return ret;
	}
}
