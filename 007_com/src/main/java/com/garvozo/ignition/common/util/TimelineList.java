/*
 * Maps time ranges to values through a list of TimeSegment objects, kept sorted by start. Adding a
 * segment trims, splits or drops the existing segments it overlaps, then appends it and re-sorts,
 * so that lookups can scan from the front. indexOf drives every lookup by finding the first
 * segment that contains a time or starts at or after it. get, getClosest, covered and nextEvent
 * build on that index, and mergeSegments joins touching segments that hold equal values.
 */
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.TypeUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TimelineList<T> implements Serializable {

	/**
	 * Returned as is by getSegments, so callers see and can change this same list.
	 */
	private final List<TimeSegment> segments = new ArrayList<>();

	public int size() {
		return segments.size();
	}

	public void sort() {
		Collections.sort(segments);
	}

	/**
	 * Linear scan that relies on sorted order. With segments [0,10] and [20,30], time 15 gives 1
	 * because that segment starts later, and time 35 gives 1 without rollover or 0 with it. An
	 * empty list gives -1 without rollover.
	 */
	protected int indexOf(long time, boolean allowRollover) {

		for (int i = 0; i < segments.size(); i++) {
			TimeSegment segment = segments.get(i);
			if (segments.get(i).contains(time) || segment.startsAfter(time)) {
				return i;
			}
		}

		// We got through the whole list w/o finding a segment that contains time. So if they allowRollover we'll start
		// over at 0, otherwise return the last index.
		return allowRollover ? 0 : segments.size() - 1;
	}

	protected TimeSegment getSegment(int pos) {
		if (pos < 0 || pos >= segments.size()) {
			return null;
		}
		return segments.get(pos);
	}

	/**
	 * Adds a segment that goes from the specified start time to forever, unless the value at that time is already
	 * equal to the given value.
	 *
	 * @param start the start time of the segment
	 * @param value the value to associate with the segment
	 */
	@SuppressWarnings({"unchecked"})
	public void add(long start, T value) {
		// get only finds a value whose segment contains start, so an equal value already in force
		// there suppresses the add.
		T ex = get(start);
		if (ex == null || !TypeUtilities.equals(ex, value))
			add(start, Long.MAX_VALUE, value);
	}

	public void add(long start, long end, T value) {
		if (end < start) { // just flip them
			long tmp = start;
			start = end;
			end = tmp;
		}
		TimeSegment newSeg = new TimeSegment(start, end, value);
		add(newSeg);
	}

	public void add(TimeSegment timeSegment) {
		if (timeSegment != null) {
			long start = timeSegment.getStart();
			long end = timeSegment.getEnd();

			if (segments.size() > 0) {
				// Starts at the first segment that could overlap the new one, and loops while the
				// current segment intersects the new range.
				int pos = indexOf(start, false);
				for (TimeSegment next = getSegment(pos); next != null && next.getStart() <= timeSegment.getEnd()
						&& next.getEnd() >= timeSegment.getStart(); next = getSegment(pos)) {
					// Example: existing [0,100] and new [40,60] give a tail [61,100] inserted
					// after it, and the existing segment is cut to [0,39]. After pos++ the tail
					// starts past 60, so the loop stops.
					if (next.contains(end)) {
						// we have to split this segment into two.
						TimeSegment nextCont = new TimeSegment(end + 1, next.getEnd(), next.getValue());
						if (nextCont.getDuration() > 0) // only store non-0 duration
							segments.add(pos + 1, nextCont);
						next.setEnd(start - 1);
					}
					if (next.contains(start)) {
						// this segment needs to be cut off before start
						next.setEnd(start - 1);
					}
					if (timeSegment.contains(next.getStart()))
						next.setStart(end); // start after end

					if (timeSegment.contains(next.getEnd()))
						next.setEnd(start); // end at (and including) start

					// getDuration is end minus start, so a single-point segment also counts as
					// empty. pos is not advanced on removal because the list shifts down.
					if (next.getDuration() <= 0) // no longer any time in segment
						segments.remove(next);
					else
						pos++;
				}
			}
			// Appending and then sorting restores start order for indexOf.
			segments.add(timeSegment);
			sort();
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public void add(TimelineList timelineList) {
		if (timelineList != null) {
			List<TimeSegment> segmentList = timelineList.getSegments();
			for (TimeSegment timeSegment : segmentList) {
				add(timeSegment);
			}
		}
	}

	public boolean covered(long time) {
		int ndx = indexOf(time, false);
		// indexOf may return a segment that starts after time, so containment is checked again.
		return ndx >= 0 && ndx < segments.size() && segments.get(ndx).contains(time);
	}

	public T get(long time) {
		return get(time, false, false);
	}

	public T getClosest(long time) {
		return get(time, true, false);
	}

	protected T get(long time, boolean allowClosest, boolean allowRollover) {
		TimeSegment seg = getSegment(time, allowClosest);
		return seg == null ? null : seg.getValue();
	}

	public TimeSegment getSegment(long time, boolean allowClosest) {
		return getSegment(time, allowClosest, false);
	}

	public TimeSegment getSegment(long time, boolean allowClosest, boolean allowRollover) {
		int ndx = indexOf(time, allowRollover);
		// Without rollover, this rejects the fallback last segment when it ended before time.
		TimeSegment seg = ndx >= 0 && ndx < segments.size() && (allowRollover || segments.get(ndx).getEnd() >= time)
				? segments.get(ndx)
				: null;
		// With allowClosest, a segment starting after time is returned instead of null.
		return seg != null && (allowClosest || seg.contains(time)) ? seg : null;
	}

	public long nextEvent(long time) {
		return nextEvent(time, false);
	}

	/**
	 * With [0,10] and [20,30], time 5 returns 11 and time 15 returns 20. Time 35 returns
	 * Long.MAX_VALUE.
	 */
	public long nextEvent(long time, boolean allowRollover) {
		int ndx = indexOf(time, false);
		TimeSegment seg = ndx >= 0 && ndx < segments.size() ? segments.get(ndx) : null;
		if (seg != null)
			if (seg.contains(time))
				return seg.getEnd() + 1;
			else if (seg.startsAfter(time))
				return seg.getStart();
			else if (ndx + 1 < segments.size())
				return segments.get(ndx + 1).getStart();

		return Long.MAX_VALUE;
	}

	public String toString() {
		return segments.toString();
	}

	public List<TimeSegment> getSegments() {
		return segments;
	}

	public void mergeSegments() {
		int i = 0;
		while (i < segments.size() - 1) {
			TimeSegment thisSegment = segments.get(i);
			TimeSegment nextSegment = segments.get(i + 1);
			// A gap of at most 1 means the segments touch, so [0,10] and [11,20] with equal values
			// become [0,20]. i stays put so the widened segment is compared with the one after.
			if (nextSegment.getStart() - thisSegment.getEnd() <= 1 && hasSameValue(thisSegment, nextSegment)) {
				thisSegment.setEnd(nextSegment.getEnd());
				segments.set(i, thisSegment);
				segments.remove(i + 1);
			} else {
				i++;
			}
		}
	}

	/**
	 * Two null values count as equal.
	 */
	private boolean hasSameValue(TimeSegment segment1, TimeSegment segment2) {
		if (segment1.getValue() == null)
			return segment2.getValue() == null;
		return segment1.getValue().equals(segment2.getValue());
	}

	/**
	 * Both bounds are inclusive in contains, and an end of Long.MAX_VALUE marks an open-ended
	 * segment.
	 */
	public class TimeSegment implements Comparable<TimeSegment>, Serializable {

		private long start, end;
		private T value;

		public TimeSegment(long start, T value) {
			this(start, Long.MAX_VALUE, value);
		}

		public TimeSegment(long start, long end, T value) {
			this.start = start;
			this.end = end;
			this.value = value;
		}

		public long getDuration() {
			return end - start;
		}

		public long getStart() {
			return start;
		}

		public long getEnd() {
			return end;
		}

		public void setStart(long start) {
			this.start = start;
		}

		public void setEnd(long end) {
			this.end = end;
		}

		public T getValue() {
			return value;
		}

		public boolean contains(long time) {
			return time >= start && time <= end;
		}

		public boolean startsAfter(long time) {
			return start >= time;
		}

		public boolean endsBefore(long time) {
			return end <= time;
		}

		public int compareTo(TimeSegment other) {
			// Orders by start only, so segments with the same start compare as equal.
			Long res = start - other.start;
			if (res == 0) {
				return 0;
			}
			return res > 0 ? 1 : -1;
		}

		public String toString() {
			return String.format("%s -> %s", new Date(start), new Date(end));
		}
	}

}
