package com.garvozo.ignition.gateway.alarming.schedule;

import java.util.List;

/**
 An object that knows whether a moment in time falls on a schedule
 */
public interface Schedule {

	/**
	    Tests whether a certain moment falls on this schedule
	    @param time A long representing an absolute moment in time
	 */
	@Deprecated
	public boolean contains(long time);
	
	/**
	    Tests whether a certain moment falls on this schedule and is enabled.
	    @param time A long representing an absolute moment in time
	    @param holidays A list of Holiday objects.
	 */
	public boolean contains(long time, List<ScheduleManagerImpl.Holiday> holidays);
}
