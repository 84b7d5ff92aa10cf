package com.garvozo.ignition.common.util;

import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

/**
 * Provides a schedule of times of day, made of single events and time ranges.
 */
public class TimeOfDaySchedule {

	private static final SymbolicTime MIN_TIME = new SymbolicTime(0);
	private static final SymbolicTime MAX_TIME = new SymbolicTime(24);

	private final List<Timeframe> times;

	private TimeOfDaySchedule(List<Timeframe> times) {
		this.times = times;
	}

	protected long toSymbolicTime(long absoluteTime) {
		return toSymbolicTime(Instant.ofEpochMilli(absoluteTime).atZone(ZoneId.systemDefault()));
	}

	protected long toSymbolicTime(ZonedDateTime absoluteTime) {
		final ZonedDateTime dt = absoluteTime;

		// Milliseconds since local midnight read from the wall clock, so it never exceeds one day.
		// Example: 13:45:30.250 gives 49530250.
		return TimeUnit.HOURS.toMillis(dt.getHour()) +
				TimeUnit.MINUTES.toMillis(dt.getMinute()) +
				TimeUnit.SECONDS.toMillis(dt.getSecond()) +
				TimeUnit.MILLISECONDS.toMillis(dt.getNano() / 1000000);
	}

	protected long toAbsoluteTime(ZonedDateTime baseTime, long symbolicTime, boolean nextDay) {
		return toAbsoluteTime(baseTime, symbolicTime, nextDay, 0L);
	}

	/**
	 * dstOffset shifts the base's time of day before taking the difference. nextEvent passes the
	 * zone offset change between now and the candidate time so the result lines up with the wall
	 * clock after a transition.
	 */
	protected long toAbsoluteTime(ZonedDateTime baseTime, long symbolicTime, boolean nextDay, long dstOffset) {
		long baseTimeMillis = baseTime.toInstant().toEpochMilli();
		long baseTimeSymbolic = toSymbolicTime(baseTime) + dstOffset;
		long diff = symbolicTime - baseTimeSymbolic;

		ZonedDateTime ret;

		if (nextDay) {
			// Builds the target from wall-clock fields on the following day rather than adding a
			// millisecond difference, so the result keeps its local time across a transition.
			// Example: 9000000 ms gives 02:30:00.000.
			long hours = symbolicTime / TimeUnit.HOURS.toMillis(1);
			long minutes = ((symbolicTime % TimeUnit.HOURS.toMillis(1)) / TimeUnit.MINUTES.toMillis(1));
			long seconds = ((symbolicTime % TimeUnit.MINUTES.toMillis(1)) / TimeUnit.SECONDS.toMillis(1));
			long ms = symbolicTime % 1000;

			ret = baseTime.withHour((int) hours).withMinute((int) minutes).withSecond((int) seconds)
					.withNano((int) ms * 1000000).plusDays(1);
		} else {
			ret = Instant.ofEpochMilli(baseTimeMillis + diff).atZone(baseTime.getZone());

			// A negative difference means the time of day has already passed today, so the same
			// time tomorrow is used.
			if (diff < 0) {
				ret = ret.plusDays(1);
			}
		}

		return ret.toInstant().toEpochMilli();
	}

	/**
	 * Indicates the provided time falls inside the schedule
	 */
	public boolean isCovered(long absoluteTime) {
		// Null only when the schedule is empty. A time past the last entry wraps to the first
		// entry on the next day and is reported as not covered.
		long symbolicTime = toSymbolicTime(absoluteTime);
		Index ndx = indexOf(symbolicTime);

		if (ndx != null && ndx.isCovered()) {
			return true;
		}

		// A time after a range's last aligned tick but before its end is still inside the range.
		for (Timeframe tf : times) {
			if (!tf.isSingleEvent() && tf.start() <= symbolicTime && tf.end() > symbolicTime) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Uses the provided date to determine where the next event will occur in this time of day schedule.
	 *
	 * @param absoluteTime The absolute time to be used for calculation.
	 * @return The information for the next schedule.
	 */
	public ScheduledTime nextEvent(long absoluteTime) {
		final ZonedDateTime absTime = Instant.ofEpochMilli(absoluteTime).atZone(ZoneId.systemDefault());
		final long symbolicTime = toSymbolicTime(absTime);
		final Index ndx = indexOf(symbolicTime);

		// An empty schedule has no next event.
		if (ndx == null) {
			return null;
		}

		final Timeframe tf = times.get(ndx.getPosition());
		final long nextAbsTime =
				toAbsoluteTime(absTime, ndx.isCovered() ? tf.nextEvent(symbolicTime) : tf.start(), ndx.isNextDay(), 0);
		final ZoneId dtz = ZoneId.systemDefault();
		// Difference in zone offset between the candidate time and now, in milliseconds. It is
		// nonzero only when an offset transition falls between them, for example 3600000 when the
		// clocks go forward an hour.
		final long dstOffset =
				(dtz.getRules().getOffset(Instant.ofEpochMilli(nextAbsTime)).getTotalSeconds() * 1000L) -
						(dtz.getRules().getOffset(Instant.ofEpochMilli(absoluteTime)).getTotalSeconds() * 1000L);

		int retPos = ndx.getPosition();
		Date retDate = new Date(nextAbsTime);

		// There may be a time change event between 'now' and the time pulled above. However, whether it's
		// applicable depends on the timeframes. So if a day is still spent in a timeframe like 02:00-02:00,
		// the time that was lost/gained should not be factored in. However, a time-forward shift from 17:00
		// to 18:00 (pushing us INTO the timeframe) or time back (dropping us OUT) should be applied.

		if (dstOffset != 0) {
			final ZoneOffsetTransition transition = dtz.getRules().nextTransition(Instant.ofEpochMilli(absoluteTime));
			final long transitionTime = transition != null ?
					transition.getInstant().toEpochMilli() :
					Long.MAX_VALUE;
			// Where the current time would land if the clock had already shifted. If that lands in
			// a different entry, the shift moves the time into or out of a frame.
			final long symbolicTime2 = symbolicTime + dstOffset;
			final Index ndx2 = indexOf(symbolicTime2);
			final Timeframe tf2 = ndx2 == null ? null : times.get(ndx2.getPosition());

			if (tf2 != null && !ndx.equals(ndx2)) {
				final Date adjusted =
						new Date(toAbsoluteTime(absTime, ndx2.isCovered() ? tf2.nextEvent(symbolicTime2) : tf2.start(),
								ndx2.isNextDay(), dstOffset
						));
				final long adjustedMillis = adjusted.getTime();

				// If we're in the edge case of gaining time, test if the time shifted appreciably. In other words,
				// if the adjusted time is greater than the non-adjusted time -or- there is a transition event that
				// included the gained hour, reset the time to be the index and index date.
				boolean useOldIndex =
						ndx.isNextDay() && !ndx2.isNextDay() && (transitionTime > adjustedMillis || adjustedMillis >=
								retDate.getTime());

				if (!useOldIndex) {
					retPos = ndx2.getPosition();
					retDate = adjusted;
				}
			} else {
				final Date adjusted =
						new Date(toAbsoluteTime(absTime, ndx.isCovered() ? tf.nextEvent(symbolicTime) : tf.start(),
								ndx.isNextDay(), dstOffset
						));

				// Inside a frame the next event stays on the unadjusted time. Only a wait for a
				// frame start is moved by the offset.
				if (!ndx.isCovered()) {
					retDate = adjusted;
				}
			}
		}

		return new ScheduledTime(retPos, retDate, toSymbolicTime(retDate.getTime()));
	}

	/**
	 * For the provided time of day, this will return the index and additional context for that time.
	 * @param symbolicTime The time of day in milliseconds to find
	 * @return The index context for the provided time of day
	 */
	protected Index indexOf(long symbolicTime) {
		// Entries are sorted by start, so the first one that still has an event at or after this
		// time is the match.
		if (times.isEmpty()) {
			return null;
		}

		int pos = 0;
		boolean nextDay = false;
		boolean covered = false;

		for (; pos < times.size(); pos++) {
			Timeframe temp = times.get(pos);

			// -1 means the entry is entirely in the past for this time of day.
			if (temp.nextEvent(symbolicTime) >= 0) {
				covered = temp.start() <= symbolicTime;
				break;
			}
		}

		// No entry remains today, so the answer wraps to the first entry tomorrow.
		if (pos == times.size()) {
			pos = 0;
			nextDay = true;
		}

		return new Index(pos, nextDay, covered);
	}

	public static TimeOfDaySchedule parseSafe(String value) {
		TimeOfDaySchedule ret = null;

		try {
			ret = parse(value);
		} catch (Exception e) {
			// The error is logged and null is returned instead of being thrown.
			LogManager.getLogger(TimeOfDaySchedule.class).error(String.format("Error parsing '%s'", value), e);
		}

		return ret;
	}

	/**
	 * Parses the string value into a time of day object
	 *
	 * @param value The value to be parsed. This can be in the format of HH:MM (am-pm) - (am-pm), HH:MM, or HH:MM-
	 *              (am-pm)
	 * @return The parsed time
	 * @throws java.text.ParseException if the value is not a valid time or time range.
	 */
	public static TimeOfDaySchedule parse(String value) throws Exception {
		return parse(value, 0);
	}

	/**
	 * Parses the string value into a time of day object
	 *
	 * @param value       The value to be parsed. This can be in the format of HH:MM (am-pm) - (am-pm), HH:MM, or HH:MM-
	 *                    (am-pm)
	 * @param alignmentMS The number of milliseconds to use to align time frames. This has no effect on single point
	 *                    events.
	 * @return The parsed time
	 * @throws java.text.ParseException if the value is not a valid time or time range.
	 */
	public static TimeOfDaySchedule parse(String value, int alignmentMS) throws Exception {
		// A blank value yields an empty schedule, not an error.
		String[] parts = StringUtils.isBlank(value) ? null : value.split(",");
		List<Timeframe> times = new ArrayList<>();

		if (parts != null && parts.length > 0) {
			int pos = 0;

			for (int i = 0; i < parts.length; i++) {
				try {
					if (!StringUtils.isBlank(parts[i])) {
						String pattern = parts[i].trim();
						int sepNdx = pattern.indexOf('-');
						SymbolicTime start = null;
						SymbolicTime end = null;

						// The separator must come after at least one character. A leading '-' is
						// not treated as a range separator.
						if (sepNdx > 0) {
							end = parsePart(pattern.substring(sepNdx + 1).trim());
							pattern = pattern.substring(0, sepNdx).trim();
						}

						start = parsePart(pattern);

						if (start != null) {
							if (end == null) {
								times.add(start);
							} else if (start.end() <= end.end()) {
								times.add(new SymbolicTimeFrame(start, end, alignmentMS));
							} else {
								// A range that wraps past midnight is split into 00:00-end and
								// start-24:00.
								int alignmentOffset = 0;

								if (alignmentMS > 0) {
									// Offset so the morning half continues the alignment grid of
									// the evening half across midnight. Example: start 22:00 with
									// 5400000 ms alignment leaves 7200000 % 5400000 = 1800000, so
									// the offset is 3600000 and the morning half starts stepping
									// at 01:00.
									long remainder =
											(TimeUnit.HOURS.toMillis(24) - start.start()) % ((long) alignmentMS);
									alignmentOffset = (remainder == 0) ? 0 : (int) (alignmentMS - remainder);
								}

								times.add(new SymbolicTimeFrame(MIN_TIME, end, alignmentMS, alignmentOffset));
								times.add(new SymbolicTimeFrame(start, MAX_TIME, alignmentMS));
							}
						}
					}
				} catch (Exception e) {
					// pos is the character offset of the failing part in the original string. It
					// counts part lengths only, so each comma skipped shifts it by one.
					throw new ParseException(
							String.format("An error occurred parsing the pattern at position %d: %s", pos,
									e.getMessage()
							), pos);
				}

				pos += parts[i].length();
			}
		}

		// indexOf depends on this ascending order by start. The int cast is safe because starts
		// never exceed one day in milliseconds.
		times.sort((Timeframe o1, Timeframe o2) -> (int) (o1.start() - o2.start()));

		return new TimeOfDaySchedule(times);
	}

	protected static SymbolicTime parsePart(String value) throws Exception {
		if (StringUtils.isBlank(value)) {
			return null;
		}

		value = value.toLowerCase();

		int hour = 0;
		int minute = 0;
		int minuteMarker = 0;
		int amPmMarker = 0;
		boolean isPm = false;

		minuteMarker = value.indexOf('.');

		if (minuteMarker < 0) {
			minuteMarker = value.indexOf(':');
		}

		// If "am" is absent, isPm is set even when "pm" is also absent. It only takes effect when
		// a marker is found.
		amPmMarker = value.indexOf("am");

		if (amPmMarker < 0) {
			amPmMarker = value.indexOf("pm");
			isPm = true;
		}

		if (amPmMarker > 0) {
			value = value.substring(0, amPmMarker).trim();
		}

		if (minuteMarker > 0) {
			// The minute index refers to the string before the suffix is cut. This still works
			// because the suffix always comes after the minutes.
			minute = Integer.parseInt(value.substring(minuteMarker + 1));
		}

		hour = Integer.parseInt(value.substring(0, minuteMarker > 0 ? minuteMarker : value.length()).trim());

		if (amPmMarker > 0) {
			// Converts to 24-hour time: 12am becomes 0 and 1pm to 11pm become 13 to 23.
			if (isPm && hour < 12) {
				hour += 12;
			} else if (!isPm && hour == 12) {
				hour = 0;
			}
		}

		SymbolicTime ret = new SymbolicTime(hour, minute);

		// Clamps the result to 00:00 through 24:00. Any value of 24:00 or more becomes MAX_TIME.
		if (ret.start() < MIN_TIME.start()) {
			ret = MIN_TIME;
		} else if (ret.end() >= MAX_TIME.end()) {
			ret = MAX_TIME;
		}

		return ret;
	}

	@Override
	public String toString() {
		return times == null ? "[null schedule]" : times.toString();
	}

	public enum HitType {
		None,
		SingleEvent,
		InsideRange
	}

	public static class ScheduledTime {
		private int id;
		private Date date;
		private long timeOfDay;

		protected ScheduledTime(int id, Date absoluteDate, long timeOfDay) {
			this.id = id;
			this.date = absoluteDate;
			this.timeOfDay = timeOfDay;
		}

		/**
		 * The ID of the timeframe that applies to the {@link #date} provided.
		 */
		public int getId() {
			return id;
		}

		/**
		 * The absolute date this schedule calculated for.
		 */
		public Date getAbsoluteDate() {
			return date;
		}

		/**
		 * The time of day of the absolute date. This is essentially a primer used to prevent a system from
		 * having to recalculate this information itself.
		 * @return The time of day of the calculated date, in milliseconds.
		 */
		public long getTimeOfDay() {
			return timeOfDay;
		}
	}

	protected interface Timeframe {
		long start();

		long end();

		long nextEvent(long symbolicTime);

		boolean isSingleEvent();
	}

	protected class Index {
		int pos;
		boolean nextDay = false;
		boolean covered = false;

		public Index(int position, boolean nextDay, boolean covered) {
			pos = position;
			this.nextDay = nextDay;
			this.covered = covered;
		}

		public int getPosition() {
			return pos;
		}

		/**
		 * If true, this indicates the time of day has gone over the end of the timetable and the next time would be
		 * on the next day.
		 *
		 * @return -
		 */
		public boolean isNextDay() {
			return nextDay;
		}

		/**
		 * If true, the time passed in is inside the returned schedule range.
		 */
		public boolean isCovered() {
			return covered;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Index)) {
				return false;
			}

			Index other = (Index) obj;

			// Equality covers position, day wrap and coverage together. nextEvent treats any
			// difference as landing in another entry.
			return other.pos == pos && other.nextDay == nextDay && other.covered == covered;
		}
	}

	protected static class SymbolicTime implements Timeframe {
		private int hour;
		private int minute;
		private long msTotal;

		public SymbolicTime(int hour) {
			this(hour, 0);
		}

		public SymbolicTime(int hour, int minute) {
			this.hour = hour;
			this.minute = minute;

			msTotal = TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minute);
		}

		@Override
		public long start() {
			return msTotal;
		}

		@Override
		public long end() {
			return msTotal;
		}

		@Override
		public long nextEvent(long symbolicTime) {
			// A single event is only upcoming while strictly before its time. Once that time is
			// reached it returns -1.
			return symbolicTime < msTotal ? msTotal : -1;
		}

		@Override
		public boolean isSingleEvent() {
			return true;
		}

		@Override
		public String toString() {
			return String.format("%02d:%02d", hour, minute);
		}
	}

	protected static class SymbolicTimeFrame implements Timeframe {
		private SymbolicTime start;
		private SymbolicTime end;
		private int alignment;
		private int alignmentOffset;

		public SymbolicTimeFrame(SymbolicTime start, SymbolicTime end, int alignment) {
			this(start, end, alignment, 0);
		}

		public SymbolicTimeFrame(SymbolicTime start, SymbolicTime end, int alignment, int alignmentOffset) {
			this.start = start;
			this.end = end;
			this.alignment = alignment;
			this.alignmentOffset = alignmentOffset;
		}

		@Override
		public long start() {
			// start() includes the alignment offset, so aligned steps are counted from the shifted
			// start.
			return start.start() + alignmentOffset;
		}

		@Override
		public long end() {
			return end.end();
		}

		public int alignment() {
			return alignment;
		}

		@Override
		public long nextEvent(long symbolicTime) {
			if (symbolicTime < start()) {
				return start();
			} else if (alignment <= 0) {
				// Without alignment, any time inside [start, end) is itself the event.
				return start() <= symbolicTime && end() > symbolicTime ? symbolicTime : -1;
			} else {
				// Returns the next grid point strictly after the given time. Example: start 60000,
				// alignment 30000, time 75000 gives 90000.
				long cnt = (symbolicTime - start()) / alignment;
				long time = start() + (alignment * (cnt + 1));

				if (symbolicTime < end.end() && time < end.end()) {
					return time;
				} else {
					return -1;
				}
			}
		}

		@Override
		public boolean isSingleEvent() {
			return false;
		}

		@Override
		public String toString() {
			return String.format("%s->%s", start, end);
		}
	}
}
