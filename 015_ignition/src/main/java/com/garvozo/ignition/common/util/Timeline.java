package com.garvozo.ignition.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class Timeline extends TimelineList<Object> {

	/**
	 * The serial version UID for this class.
	 */
	private static final long serialVersionUID = -7112031669535919146L;

	protected TimelineStyle style = TimelineStyle.Calandar;

	public Timeline() {
	}

	public Timeline(TimelineStyle style) {
		this.style = style;
	}

	public TimelineStyle getStyle() {
		return style;
	}

	public void addSegment(long start, long end) {
		add(start, end, null);
	}

	@Override
	public TimeSegment getSegment(long time, boolean allowClosest) {
		// Time-of-day timelines pass true so lookups are made in terms of the time of day.
		return super.getSegment(time, allowClosest, style == TimelineStyle.TimeOfDay);
	}

	@Override
	public Object getClosest(long time) {
		return get(time, true, style == TimelineStyle.TimeOfDay);
	}

	@Override
	public long nextEvent(long time) {
		return super.nextEvent(time, style == TimelineStyle.TimeOfDay);
	}

	/**
	 * Creates a parser that is capable of parsing string into the style of time line desired.
	 *
	 * @param style The style of time line.
	 * @return The parser used to parse text in to the time line of the provided style.
	 */
	public static TimelineParser createParser(TimelineStyle style) {
		switch (style) {
			case TimeOfDay:
				return new TimeOfDayParser();
			default:
				return new CalandarParser();
		}
	}

	/**
	 * Provides a way to parse time line into components.
	 */
	@FunctionalInterface
	public interface TimelineParser {

		/**
		 * Makes the timeline from the provided text.
		 *
		 * @param value The text to be parsed.
		 * @return The parsed timeline.
		 * @throws Exception If there is a parsing error
		 */
		Timeline parse(String value) throws Exception;

	}

	/**
	 * A base implementation of the timeline parser that handles the splitting of string commonly. This highly relies
	 * on the style of time this timeline will parse the implementations.
	 */
	protected abstract static class BaseParser implements TimelineParser {

		protected abstract Timeline createTimeline();

		@Override
		public Timeline parse(String value) throws ParseException {
			Timeline ret = createTimeline();
			// A blank value gives an empty timeline.
			String[] parts = StringUtils.isBlank(value) ? null : value.split(",");

			if (parts != null && parts.length > 0) {
				int pos = 0;

				for (String part : parts) {
					try {
						if (!StringUtils.isBlank(part)) {
							String pattern = part.trim();
							int sepNdx = pattern.indexOf('-');
							long start = 0;
							long end = 0;

							// Only a '-' after the first character splits a range.
							if (sepNdx > 0) {
								end = parsePart(pattern.substring(sepNdx + 1).trim());
								pattern = pattern.substring(0, sepNdx).trim();
							}

							start = parsePart(pattern);

							// An end of 0 is read as "no end", so the part becomes a single point.
							// An explicit midnight end is also read this way.
							addToTimeline(ret, start, end == 0 ? start : end);
						}
					} catch (Exception e) {
						// pos is the sum of the preceding part lengths and does not count the
						// commas.
						throw new ParseException(String.format("An error occurred parsing the pattern at position %d: %s", pos, e.getMessage()), pos);
					}

					pos += part.length();
				}
			}

			return ret;
		}

		/**
		 * Parses the single value for the implementation.
		 *
		 * @param value The value to be parsed.
		 * @return The long value of the part parsed.
		 * @throws Exception If there is a parsing error.
		 */
		protected abstract long parsePart(String value) throws Exception;

		protected void addToTimeline(Timeline tl, long start, long end) {
			tl.addSegment(start, end);
		}
	}

	/**
	 * Provides the timeline parsing of time of day styles. Note that the value passed for each part is a relative
	 * time from the beginning of the day. See {@link #parsePart(String)} for details on handling.
	 */
	protected static class TimeOfDayParser extends BaseParser {
		protected static final long END_OF_DAY = 86400000L;

		@Override
		protected Timeline createTimeline() {
			return new Timeline(TimelineStyle.TimeOfDay);
		}

		@Override
		protected void addToTimeline(Timeline tl, long start, long end) {
			// A range that wraps past midnight is split into 0-end and start-END_OF_DAY, where
			// END_OF_DAY is 24 h in milliseconds.
			if (end < start) {
				tl.addSegment(0, end);
				tl.addSegment(start, END_OF_DAY);
			} else {
				super.addToTimeline(tl, start, end);
			}
		}

		/**
		 * Parses the provided value into a time of day marker. The measurement is the time of day in milliseconds.
		 *
		 * @param value The value to be parsed, as an hour with optional minutes (separated by '.' or ':') and an
		 *              optional am/pm suffix.
		 * @return The timeline segment value for the provided value.
		 */
		@Override
		protected long parsePart(String value) throws Exception {
			if (StringUtils.isBlank(value)) {
				return 0L;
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

			// isPm becomes true whenever "am" is absent, but it is only used when a marker index
			// is above 0.
			amPmMarker = value.indexOf("am");

			if (amPmMarker < 0) {
				amPmMarker = value.indexOf("pm");
				isPm = true;
			}

			if (amPmMarker > 0) {
				value = value.substring(0, amPmMarker).trim();
			}

			if (minuteMarker > 0) {
				minute = Integer.parseInt(value.substring(minuteMarker + 1));
			}

			hour = Integer.parseInt(value.substring(0, minuteMarker > 0 ? minuteMarker : value.length()).trim());

			if (amPmMarker > 0) {
				if (isPm && hour < 12) {
					hour += 12;
				} else if (!isPm && hour == 12) {
					hour = 0;
				}
			}

			// Example: "1:30pm" gives hour 13 and minute 30, so (780 + 30) * 60000 = 48600000.
			return (hour * 60L + minute) * 60000L;
		}
	}

	/**
	 * The calendar style of parsing. Each part is parsed as a date using the default locale's date format.
	 */
	protected static class CalandarParser extends BaseParser {
		@Override
		protected Timeline createTimeline() {
			return new Timeline(TimelineStyle.Calandar);
		}

		@Override
		protected long parsePart(String pattern) throws Exception {
			// Uses the default locale's date format, so the accepted text depends on the JVM
			// locale.
			Date val = DateFormat.getDateInstance().parse(pattern);

			return val == null ? 0 : val.getTime();
		}
	}

	/**
	 * The style of the time line. {@link #Calandar} uses full date time, {@link #TimeOfDay} uses relative time
	 * of day from the beginning of the day.
	 * <p>The {@link #toLongForStyle(long)} and {@link #toDateForStyle(long)} provides the capability of the time
	 * style passed to return the ms of day for EoD or ms since base time for {@link #Calandar}.</p>
	 */
	public enum TimelineStyle {

		/**
		 * The time line is based off of days.
		 */
		Calandar,
		/**
		 * The time line is based off of relative time from midnight.
		 */
		TimeOfDay;

		/**
		 * Converts the if the timeline style is {@link #TimeOfDay} and the value provided will be
		 * MS of the day, otherwise the ms from base date.
		 *
		 * @param value The date to be converted to the style value of the timeline.
		 * @return The timeline value of the style.
		 */
		public long toLongForStyle(Date value) {
			return toLongForStyle(value.getTime());
		}

		/**
		 * Converts the if the timeline style is {@link #TimeOfDay} and the value provided will be
		 * MS of total day, otherwise the ms from base date.
		 *
		 * @param value The ms to be converted to the style value of the timeline.
		 * @return The timeline value of the style.
		 */
		public long toLongForStyle(long value) {
			if (this == TimelineStyle.Calandar) {
				return value;
			}

			// Uses the default time zone's wall clock, so the result is milliseconds since local
			// midnight.
			Calendar c = Calendar.getInstance();

			c.setTimeInMillis(value);

			return (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60000L + c.get(Calendar.SECOND) * 1000 +
					c.get(Calendar.MILLISECOND);
		}

		/**
		 * Converts the value of the timeline style to a date with correct milliseconds set as well. Note that if the
		 * time given is not based on a date (time of day offset), the current date is used.
		 *
		 * @param value The value of the timeline.
		 * @return The date of the timeline position.
		 */
		public Date toDateForStyle(long value) {
			if (this == Calandar) {
				return new Date(value);
			} else {
				Calendar c = Calendar.getInstance();
				// Splits the value into minutes and leftover milliseconds. Example: 48630500 gives
				// 810 minutes (13:30) and 30500 ms (30 s, 500 ms).
				long ms = value % 60000;

				value /= 60000;

				int hour = (int) Math.floor(value / 60.0);
				int min = (int) (value % 60);

				// The date is taken from the current day.
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, min);
				c.set(Calendar.SECOND, (int) (ms / 1000));
				c.set(Calendar.MILLISECOND, (int) (ms % 1000));

				return c.getTime();
			}
		}
	}

	/**
	 * Inverses the timeline such that the entries in the new timeline are the gaps between this timeline's
	 * segments.
	 *
	 * @return The timeline with entries at all times the current timeline is missing data.
	 */
	public Timeline invert() {
		long newStart = 0;
		Timeline ret = new Timeline(style);
		long maxEnd = style == TimelineStyle.TimeOfDay ? TimeOfDayParser.END_OF_DAY : Long.MAX_VALUE;

		for (int i = 0; i < size(); i++) {
			TimeSegment s = getSegment(i);

			if (s.getStart() > 0) {
				// Segment bounds are inclusive, so each gap runs from one past the previous end to
				// one before the next start.
				long newEnd = s.getStart() - 1;

				// Gaps of one millisecond or less are dropped, and segments must be in ascending
				// order for the gaps to come out right.
				if (newEnd > newStart) {
					ret.addSegment(newStart, newEnd);
				}
			}

			// Keeps Long.MAX_VALUE + 1 from overflowing. A segment that reaches the maximum leaves
			// no trailing gap.
			if (s.getEnd() < Long.MAX_VALUE) {
				newStart = s.getEnd() + 1;
			} else {
				newStart = Long.MAX_VALUE;
			}
		}

		if (newStart < maxEnd) {
			ret.addSegment(newStart, maxEnd);
		}

		return ret;
	}
}
