package com.garvozo.ignition.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class Timeline extends TimelineList<Object>
{
	private static final long serialVersionUID = -7112031669535919146L;
	protected TimelineStyle style = TimelineStyle.Calandar;

	public Timeline() {
		super();
	}
	
	public Timeline(TimelineStyle style) {
		this.style = style;
	}
	
	public TimelineStyle getStyle() {
		return style;
	}

	public void addSegment(long start, long end)
	{
		add(start, end, null);
	}

	@Override
	public TimeSegment getSegment(long time, boolean allowClosest) {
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
	
	public static TimelineParser createParser(TimelineStyle style) {
		switch(style) {
			case TimeOfDay:
				return new TimeOfDayParser();
			default:
				return new CalandarParser();
		}
	}
	
	/**
	 * Parses a schedule string into a {@link Timeline} of the matching style.
	 */
	@FunctionalInterface
	public static interface TimelineParser {
		public Timeline parse(String schedule) throws Exception;
	}
	
	/**
	 * The base for all time parsers, embodies the logic for splitting input strings into time segments
	 *
	 */
	protected static abstract class BaseParser implements TimelineParser {
		protected abstract Timeline createTimeline();
		
		@Override
		public Timeline parse(String input) throws ParseException {
			Timeline ret = createTimeline();
			String[] parts = StringUtils.isBlank(input) ? null : input.split(",");
			
			if(parts != null && parts.length > 0) {
				int pos = 0;
				
				for (String part : parts) {
					try {
						if (!StringUtils.isBlank(part)) {   
							String pattern = part.trim();
							int sepNdx = pattern.indexOf('-');
							long start = 0;
							long end = 0;
							
							if (sepNdx > 0) {
								end = parsePart(pattern.substring(sepNdx + 1).trim());
								pattern = pattern.substring(0, sepNdx).trim();
							}
							
							start = parsePart(pattern);
							// An end of 0 (no dash, or a blank end) is stored as a single-point
							// segment; for time of day an explicit midnight end is treated the
							// same way.
							addToTimeline(ret, start, end == 0 ? start : end);
						} 
					} catch (Exception e) {
						throw new ParseException(String.format("An error occurred parsing the pattern at position %d: %s", 
								pos, e.getMessage()), pos);
					}
					
					pos += part.length();
				}
			}
			
			return ret;
		}
		
		protected abstract long parsePart(String part) throws Exception;
		
		protected void addToTimeline(Timeline tl, long start, long end) {
			tl.addSegment(start, end);
		}
	}
	
	/**
	 * Super simple parser to handle any valid calendar range. Splits time segments into pairs
	 * (start-end) separated by a dash, and each part is then expected to follow the default date
	 * format of the system default locale.
	 * @see DateFormat
	 *
	 */
	protected static class CalandarParser extends BaseParser {
		@Override
		protected Timeline createTimeline() {
			return new Timeline(TimelineStyle.Calandar);
		}

		@Override
		protected long parsePart(String pattern) throws Exception{
			Date val = DateFormat.getDateInstance().parse(pattern);
			
			return val == null ? 0 : val.getTime();
		}
	}
	
	/**
	 * This parser parses segments divided by commas, same as the calandar parser, but it allows
	 * end-of-day transitions. This means that a timeline could start at 17:00 and end at 8:00.
	 * @see CalandarParser
	 */
	protected static class TimeOfDayParser extends BaseParser {
		protected static final long END_OF_DAY = 24 * 60 * 60 * 1000; 
		
		@Override
		protected Timeline createTimeline() {
			return new Timeline(TimelineStyle.TimeOfDay);
		}
		
		@Override
		protected void addToTimeline(Timeline tl, long start, long end) {
			// A range that wraps past midnight, e.g. 17:00-8:00, is split into 0 to 8:00 and 17:00
			// to END_OF_DAY.
			if(end < start) {
				tl.addSegment(0, end);
				tl.addSegment(start, END_OF_DAY);
			} else { 
				super.addToTimeline(tl, start, end);
			}
		}

		@Override
		protected long parsePart(String pattern) throws Exception {
			if (StringUtils.isBlank(pattern))
				return 0;

			pattern = pattern.toLowerCase();
			int hour = 0;
			int minute = 0;
			int minuteMarker = 0;
			int amPmMarker = 0;
			boolean isPm = false;
			
			minuteMarker = pattern.indexOf('.');
			
			if (minuteMarker < 0)
				minuteMarker = pattern.indexOf(':');
			
			amPmMarker = pattern.indexOf("am");
			
			if (amPmMarker < 0) {
				amPmMarker = pattern.indexOf("pm");
				isPm = true;
			}      
			
			if (amPmMarker > 0)
				pattern = pattern.substring(0, amPmMarker).trim();

			if (minuteMarker > 0)
				minute = Integer.parseInt(pattern.substring(minuteMarker + 1));

			hour = Integer.parseInt(pattern.substring(0, minuteMarker > 0 ? minuteMarker : pattern.length()).trim());

			if (amPmMarker > 0) {
				if (isPm && hour < 12) {
					hour += 12;
				} else if (!isPm && hour == 12) {
					hour = 0;
				}
			}

			// Milliseconds since midnight, e.g. "5:30pm" gives 63,000,000. Unlike
			// TimeOfDaySchedule, values are not clamped to 24:00.
			return ((hour * 60 + minute) * 60 * 1000);
		}
	}
	
	/**
	 * The styles a timeline can use.
	 *
	 */
	public enum TimelineStyle {
		Calandar,
		TimeOfDay;
		
		public long toLongForStyle(Date value) {
			return toLongForStyle(value.getTime());
		}
		
		public long toLongForStyle(long dateMillis) {
			if(this == Calandar) {
				return dateMillis;
			} else {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(dateMillis);
				
				return (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 * 1000
						+ c.get(Calendar.SECOND) * 1000 + c.get(Calendar.MILLISECOND);
			}
		}
		
		public Date toDateForStyle(long value) {
			if(this == Calandar) {
				return new Date(value);
			} else {
				Calendar c = Calendar.getInstance();
				// Splits the milliseconds since midnight into hour, minute, second and millisecond
				// and applies them to the current date in the default zone.
				long ms = value % (60 * 1000);
				
				value  = value / (60 * 1000);
				
				int hour = (int) Math.floor(value / 60.0);				
				int min = (int) (value % 60);
				
				c.set(Calendar.HOUR_OF_DAY, hour);
				c.set(Calendar.MINUTE, min);
				c.set(Calendar.SECOND, (int) (ms / 1000));
				c.set(Calendar.MILLISECOND, (int) (ms % 1000));
				
				return c.getTime();
			}
		}
	}

	/**
	 * Creates a timeline that has all the periods of time that are *not* segments in this timeline.
	 * @return A timeline that is the inverse of the previous timeline
	 */
	public Timeline invert() {
		long newStart = 0;
		Timeline ret = new Timeline(style);
		long maxEnd = style == TimelineStyle.TimeOfDay ? TimeOfDayParser.END_OF_DAY : Long.MAX_VALUE;

		for (int i = 0; i < size(); i++) {
			TimeSegment s = getSegment(i);

			// A segment starting at 0 leaves no gap before it.
			if (s.getStart() > 0) {
				long newEnd = s.getStart() - 1;

				if (newEnd > newStart) {
					ret.addSegment(newStart, newEnd);
				}
			}

			// A segment ending at Long.MAX_VALUE would overflow on +1, so it closes the inversion
			// instead.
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
