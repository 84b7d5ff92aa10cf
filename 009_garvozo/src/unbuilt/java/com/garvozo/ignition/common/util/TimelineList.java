/*
 * Maps time ranges to values through a list of TimeSegments kept sorted by start. add trims or
 * splits the existing segments that overlap the new range, then appends the new segment and
 * re-sorts. Every lookup goes through indexOf, which moves a shared cursor, lastIndex, on from
 * where the previous call left it, so even reads change state. The sorted order is what lets
 * indexOf stop early.
 */
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.TypeUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TimelineList<T> {

	private final List<TimeSegment> segments = new ArrayList<TimeSegment>();

	public int size() {
		return segments.size();
	}

	public void sort() {
		Collections.sort(segments);
	}

    int lastIndex = 0;

    /**
     * Steps back while the cursor is past the end or its segment starts after time, then steps
     * forward while time is past its segment's end and a next segment exists. With [0,9],[20,29],
     * time 15 yields 1, the segment after the gap. Time 35 yields 1, or 0 with allowRollover. An
     * empty list yields 0, so callers check bounds.
     */
    protected int indexOf(long time, boolean allowRollover) {
        while (lastIndex >= segments.size() || (lastIndex > 0 && lastIndex < segments.size() && time < segments.get(lastIndex).start)) {
            lastIndex--;
        }
        while (lastIndex < 0 || ((lastIndex + 1) < segments.size() && time > segments.get(lastIndex).end)) {
            lastIndex++;
        }
        if (allowRollover && lastIndex == (segments.size() - 1) && segments.get(lastIndex).end < time) {
            lastIndex = 0;
        }
        return lastIndex;
    }

	protected TimeSegment getSegment(int pos) {
		return (pos >= 0 && pos < segments.size()) ? segments.get(pos) : null;
	}
	
	public void add(long start, T value) {
	    T ex = get(start);
	    if (ex == null || !TypeUtilities.equals(ex, value)) {
	        add(start, Long.MAX_VALUE, value);
	    }
	}

	public void add(long start, long end, T value) {
		if (end < start) {
			long temp = start;
			start = end;
			end = temp;
		}
		TimeSegment newSeg = new TimeSegment(start, end, value);

		if (segments.size() > 0) {
			int pos = indexOf(start, false);
			TimeSegment next = getSegment(pos);
			// With an existing [0,100] and a new [40,60], the split below inserts [61,100] and the
			// original shrinks to [0,39]. The loop then stops because 61 exceeds 60, leaving
			// [0,39],[40,60],[61,100].
			while (next != null && next.getStart() <= newSeg.getEnd() && next.getEnd() >= newSeg.getStart()) {
				if (next.contains(start) && !next.contains(end)) {
					next.setEnd(start - 1);
				}
				if (next.contains(end)) {
					TimeSegment nextCont = new TimeSegment(end + 1, next.getEnd(), next.getValue());
					if (nextCont.getDuration() > 0) {
						segments.add(pos + 1, nextCont);
					}
					next.setEnd(start - 1);
				}
				if (newSeg.contains(next.getStart())) {
					next.setStart(end);
				}
				if (newSeg.contains(next.getEnd())) {
					next.setEnd(start);
				}
				// Duration is end minus start, so a single-point segment counts as empty and is
				// removed. pos stays put because the removal shifts the next segment into it.
				if (next.getDuration() <= 0) {
					segments.remove(next);
				} else {
					pos++;
				}
				next = getSegment(pos);
			}
		}
		segments.add(newSeg);
	    sort();
	}

	public boolean covered(long time) {
		int ndx = indexOf(time, false);
		// The size check covers the empty list, for which indexOf returns 0.
		return (ndx < segments.size() && segments.get(ndx).contains(time));
	}

	public T get(long time) {
		return get(time, false, false);
	}

	public T getClosest(long time) {
		return get(time, true, false);
	}

	protected T get(long time, boolean allowClosest, boolean allowRollover) {
		TimeSegment seg = getSegment(time, allowClosest);
		return (seg == null ? null : seg.getValue());
	}

	public TimeSegment getSegment(long time, boolean allowClosest) {
		return getSegment(time, allowClosest, false);
	}

	public TimeSegment getSegment(long time, boolean allowClosest, boolean allowRollover) {
		int ndx = indexOf(time, allowRollover);
		TimeSegment seg = (ndx >= 0 && ndx < segments.size()) && (allowRollover || segments.get(ndx).getEnd() >= time) ? segments.get(ndx) : null;
		// allowClosest keeps the segment indexOf chose even when time falls in the gap before it.
		// With [0,9],[20,29], time 15 gives [20,29] instead of null.
		seg = ((seg != null) && (allowClosest || seg.contains(time)) ? seg : null);
		return seg;
	}

	public long nextEvent(long time) {
		return nextEvent(time, false);
	}

	public long nextEvent(long time, boolean allowRollover) {
		int ndx = indexOf(time, false);
		TimeSegment seg = (ndx < segments.size() ? segments.get(ndx) : null);
		
		if (seg != null) {
			if (seg.contains(time)) {
				return seg.end + 1;
			}
			if (time < seg.start) {
				return seg.start;
			}
			if ((lastIndex + 1) < segments.size()) {
				return segments.get(lastIndex + 1).start;
			}
		}
		return Long.MAX_VALUE;
	}
	
	@Override
	public String toString() {
	    return segments.toString();
	}

	public List<TimeSegment> getSegments() {
		return segments;
	}

	/**
	 * Bounds are inclusive, and segments are ordered by start alone.
	 */
	public class TimeSegment implements Comparable<TimeSegment> {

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
			return (time >= start && time <= end);
		}

		public int compareTo(TimelineList<T>.TimeSegment o) {
			return Long.compare(start, o.start);
		}
		
		@Override
		public String toString() {
		    return String.format("%s -> %s",new Date(start), new Date(end));
		}
	}
}
