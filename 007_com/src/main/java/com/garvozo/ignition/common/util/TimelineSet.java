package com.garvozo.ignition.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/** 
 * <code>TimelineSet</code> holds many timelines and answers queries across
 * all of them. 
 */
public class TimelineSet implements Serializable {

	private static final long serialVersionUID = 4890885368350382502L;
	
	protected Collection<Timeline> timelines;

	public TimelineSet(Collection<Timeline> timelines) {
		this.timelines = timelines;
	}

	/**
	 * @return the timelines of this set, in the order they were given and merged
	 */
	public Collection<Timeline> getTimelines() {
		return timelines;
	}

	/**
	 * Merges the timelines of the specified set into this set. 
	 * @param o the set whose timelines are added
	 */
	public void merge(TimelineSet o) {
		if (o.timelines != null && o.timelines.size() > 0) {
			// Copies into a new list before adding, so the collection given to the constructor is
			// never modified.
			this.timelines = new ArrayList<>(this.timelines);
			this.timelines.addAll(o.timelines);
		}
	}

	/**
	 * Returns the number of timelines covered at the specified time.
	 * @param time the time to check
	 * @return # of hits
	 */
	public int hitCount(long time) {
		int cnt = 0;
		for (Timeline t : this.timelines) {
			if (t.covered(time))
				cnt++;
		}
		return cnt;
	}

	/**
	 * Returns the first upcoming event of all timelines.
	 * @param time the time to check for.
	 * @return The time that the next event will happen.
	 */
	public long nextEvent(long time) {
		// With no timelines, Long.MAX_VALUE stands for no upcoming event.
		long ret = Long.MAX_VALUE;
		for (Timeline t : this.timelines) {
			ret = Math.min(t.nextEvent(time), ret);
		}
		return ret;
	}

}
