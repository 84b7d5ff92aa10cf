package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.FormatUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds a list of scan class execution segments, each with a start time, end time and rate.
 */
public class SCExecRecord {
	public static final double ALLOWANCE = 2.0; // Allowance factor for segment end time (multiply by appropriate SC rate)
	
	private int index = 0;
	private List<Segment> segments = new ArrayList<Segment>();
	private int fastestRate = Integer.MAX_VALUE;
	
	private Segment getSegment(long time) {
		int ndx = getSegmentIndex(time);
		return ndx < 0 ? null : segments.get(ndx);
	}
	
	/**
	 * Returns the first segment whose allowed end covers the time, or the last segment if none
	 * does. That segment may start after the time, so callers still check start.
	 */
	private int getSegmentIndex(final long time) {
		if(segments.size() == 0) return -1;
		 
		//Restart the search from the beginning if the time is before the current segment
		if(time < segments.get(index).start) {
			index = 0;
		}
		
		while(index < segments.size()) {
			Segment cur = segments.get(index);
			if(time <= endWithAllowance(cur) || (index + 1) >= segments.size()) {
				return index;
			}
			index++;
		}
		
		return -1;
	}
	
	private long endWithAllowance(Segment seg) {
		// A segment stays good for two rate periods past its end. For example, end 1000 with rate
		// 500 gives 2000.
		return (long)(seg.end + (seg.rate * ALLOWANCE));
	}
	
	public int getFastestRate() {
		return fastestRate;
	}
	
	/**
	 * Determines if the SC record is good at a given time.
	 * @param time The time to check the scan class at
	 * @return True if the scan class is alive at the time provided, false if not.
	 */
	public boolean isGoodAt(final long time) {
		Segment cur = getSegment(time);
		return cur == null ? false : (time >= cur.start && time <= endWithAllowance(cur));
	}
	
	/**
	 * Determines whether a given range is good for the scan class record, where good means that dataset has been unbroken within the provided window
	 * @param startTime Time to start range
	 * @param endTime Time to end range
	 * @return True if all data within the provided range is definitely unbrokenly available
	 */
	public boolean isGoodFor(final long startTime, final long endTime) {
		return endTime <= goodUntil(startTime);
	}
	
	/**
	 * Returns the rate of the segment found for the given time.
	 * @param time The time to look up
	 * @return The segment rate, or 0 if no segment was found
	 */
	public int getRate(final long time) {
		Segment cur = getSegment(time);
		return cur == null ? 0 : cur.rate;
	}
	
	/**
	 * For a given scan class, finds how long data stays unbrokenly available from the start time.
	 * @param startTime The beginning of the desired window of time
	 * @return The earliest time for which data is not available in the current scan class.
	 */
	public long goodUntil(long startTime) {
		int startIndex = getSegmentIndex(startTime);
		// Searching from startTime returns the first segment whose allowed end reaches it. If that
		// segment starts later, no segment covers startTime.
		if(startIndex < 0 || segments.get(startIndex).start > startTime) return startTime; // No segment contains the current start time
		double maxEnd = 0;
		for(int i=startIndex;i < segments.size();i++) {
			Segment a = segments.get(i);
			Segment b = i + 1 < segments.size() ? segments.get(i + 1) : null;
			// Ends are clipped to the current time, so data is never reported as available in the
			// future.
			double calculatedEnd = Math.min(a.end + (a.rate * ALLOWANCE), System.currentTimeMillis()); // Set the segment end for the current segment, cannot be greater than right now
			if(calculatedEnd > maxEnd) maxEnd = calculatedEnd; // Record the furthest out the segment end has been so far
			
			// Contiguous or overlapping segments are chained together; the first gap ends the good
			// range.
			if(b == null || maxEnd < b.start) {
				return (long)maxEnd;
			}
		}
		return startTime;
	}
	
	/**
	 * Finds the earliest time, at or after the given time, at which the scan class is good.
	 * @param time The time to start from
	 * @return Long.MAX_VALUE if no segment follows the given time, otherwise a timestamp.
	 */
	public long badUntil(long time) {
		int segndx = getSegmentIndex(time);
		Segment cur = segndx < 0 ? null : segments.get(segndx);
		if(cur == null || (time > endWithAllowance(cur) && (segndx + 1) >= segments.size())) {
			// Whatever time is provided is AFTER the last segment
			return Long.MAX_VALUE; // Long.MAX_VALUE is effectively 'indefinite'
		} 
		else if(time < cur.start) {
			return cur.start;
		}
		else if(time >= cur.start && time <= endWithAllowance(cur)) {
			return time;
		}
		else {
			return segments.get(segndx + 1).start;
		}
	}
	
	/**
	 * Adds a record of a scan class being executed at the provided time.
	 * @param start When the scan class started
	 * @param end When the scan class ended
	 * @param rate The rate the scan class was running at when this record occurred
	 */
	public void addRecord(long start, long end, int rate) {
		segments.add(new Segment(start,end,rate));
		
		if(rate < fastestRate) {
			fastestRate = rate;
		}
	}
	
	public String toString() {
		return segments.toString();
	}
	
	protected class Segment {
		public long start;
		public long end;
		public int rate;
		
		public Segment(long start, long end, int rate) {
			this.start = start;
			this.end = end;
			this.rate = rate;
		}
		
		public String toString() {
			return String.format("%s -> %s@%d", FormatUtil.formatDateFull(new Date(start)), FormatUtil.formatDateFull(new Date(end)), rate);
		}
	}
}
