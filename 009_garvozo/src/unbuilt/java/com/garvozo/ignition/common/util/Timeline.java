/*
 * Builds timelines of time segments, held either as absolute epoch milliseconds or as milliseconds
 * since midnight, and parses comma-separated range lists into them. createParser picks a parser
 * for the style. BaseParser splits the input, turns each "start-end" item into two numbers through
 * the subclass's parsePart, and adds a segment. Lookups pass the inherited TimelineList methods a
 * flag saying whether the style is TimeOfDay.
 */
package com.garvozo.ignition.common.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/** A specific TimelineList implementation which uses time segments for comparison */
public class Timeline extends TimelineList<Object> {

    protected TimelineStyle style;

    public Timeline() {
        this.style = TimelineStyle.Calandar;
    }

    public Timeline(TimelineStyle style) {
        this.style = style;
    }

    public TimelineStyle getStyle() {
        return style;
    }

    /**
     * Segments carry no value; only their bounds matter to the lookups below.
     */
    public void addSegment(long start, long end) {
        add(start, end, null);
    }

    public TimeSegment getSegment(long time, boolean allowClosest) {
        return super.getSegment(time, allowClosest, style == TimelineStyle.TimeOfDay);
    }

    public Object getClosest(long time) {
        return get(time, true, style == TimelineStyle.TimeOfDay);
    }

    public long nextEvent(long time) {
        return super.nextEvent(time, style == TimelineStyle.TimeOfDay);
    }

    public static enum TimelineStyle {
        Calandar, TimeOfDay;

        public long toLongForStyle(Date value) {
            return toLongForStyle(value.getTime());
        }

        /**
         * For TimeOfDay the date is reduced to milliseconds past local midnight in the default
         * time zone; e.g. 14:30:05.250 gives 14*3600000 + 30*60000 + 5*1000 + 250 = 52205250.
         */
        public long toLongForStyle(long dateMillis) {
            if (this == Calandar) {
                return dateMillis;
            }
            else {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(dateMillis);
                return c.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000L
                        + c.get(Calendar.MINUTE) * 60 * 1000L
                        + c.get(Calendar.SECOND) * 1000
                        + c.get(Calendar.MILLISECOND);
            }
        }

        /**
         * Reverses toLongForStyle for TimeOfDay onto today's date: 52205250 splits into 5250 ms
         * and 870 minutes, giving hour 14, minute 30, second 5 and millisecond 250.
         */
        public Date toDateForStyle(long value) {
            if (this == Calandar) {
                return new Date(value);
            }
            else {
                Calendar c = Calendar.getInstance();
                long ms = value % 60000L;
                value = value / 60000L;
                int hour = (int) Math.floor(value / 60.0);
                int min = (int) (value % 60);
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, min);
                c.set(Calendar.SECOND, (int)(ms / 1000));
                c.set(Calendar.MILLISECOND, (int)(ms % 1000));
                return c.getTime();
            }
        }
    }

    public static TimelineParser createParser(TimelineStyle style) {
        switch (style) {
            case Calandar:
                return new CalandarParser();
            case TimeOfDay:
                return new TimeOfDayParser();
        }

        return new CalandarParser();
    }

    public static interface TimelineParser {
        public Timeline parse(String input) throws Exception;
    }

    protected abstract static class BaseParser implements TimelineParser {
        protected abstract Timeline createTimeline();

        public Timeline parse(String input) throws ParseException {
            Timeline ret = createTimeline();

            // A blank input yields an empty timeline rather than an error.
            String[] parts = StringUtils.isBlank(input) ? null : input.split(",");
            if (parts != null && parts.length > 0) {
                int pos = 0;
                for (int i = 0; i < parts.length; i++) {
                    try {
                        if (!StringUtils.isBlank(parts[i])) {
                            String pattern = parts[i].trim();
                            int sepNdx = pattern.indexOf("-");
                            long start = 0;
                            long end = 0;
                            // The dash must follow at least one character; an item with no dash,
                            // or with a leading dash, is parsed whole as a single point.
                            if (sepNdx > 0) {
                                end = parsePart(pattern.substring(sepNdx + 1).trim());
                                pattern = pattern.substring(0, sepNdx).trim();
                            }

                            start = parsePart(pattern);
                            // An end of 0 means no end was given, so the segment collapses to the
                            // single instant start; a range ending exactly at midnight (0) is
                            // treated the same way.
                            addToTimeline(ret, start, end == 0 ? start : end);
                        }
                    }
                    catch (Exception e) {
                        // pos is the character offset of the failing item in the input, summed
                        // from the lengths of earlier items without counting the commas.
                        throw new ParseException(String.format("An error occurred parsing the pattern at position %d: %s", pos, e.getMessage()), pos);
                    }
                    pos += parts[i].length();
                }
            }
            return ret;
        }

        protected abstract long parsePart(String value) throws Exception;

        protected void addToTimeline(Timeline tl, long start, long end) {
            tl.addSegment(start, end);
        }
    }

    protected static class CalandarParser extends BaseParser {
        protected Timeline createTimeline() {
            return new Timeline(TimelineStyle.Calandar);
        }

        protected long parsePart(String pattern) throws Exception {
            Date val = DateFormat.getDateInstance().parse(pattern);
            return val == null ? 0 : val.getTime();
        }
    }

    protected static class TimeOfDayParser extends BaseParser {
        protected static final long END_OF_DAY = 24 * 60 * 60 * 1000L;

        protected Timeline createTimeline() {
            return new Timeline(TimelineStyle.TimeOfDay);
        }

        /**
         * A range that wraps past midnight is split in two; e.g. "10pm-2am" becomes 0..7200000 and
         * 79200000..END_OF_DAY.
         */
        protected void addToTimeline(Timeline tl, long start, long end) {
            if (end < start) {
                tl.addSegment(0, end);
                tl.addSegment(start, END_OF_DAY);
            }
            else {
                super.addToTimeline(tl, start, end);
            }
        }

        protected long parsePart(String value) throws Exception {
            if (StringUtils.isBlank(value)) {
                return 0;
            }

            value = value.toLowerCase();

            int hour = 0;
            int minute = 0;
            int minuteMarker = 0;
            int amPmMarker = 0;
            boolean isPm = false;

            minuteMarker = value.indexOf(".");
            if (minuteMarker < 0) {
                minuteMarker = value.indexOf(":");
            }
            // isPm is set whenever "am" is absent, even if "pm" is absent too, but it only takes
            // effect when amPmMarker > 0.
            amPmMarker = value.indexOf("am");
            if (amPmMarker < 0) {
                amPmMarker = value.indexOf("pm");
                isPm = true;
            }

            if (amPmMarker > 0) {
                value = value.substring(0, amPmMarker).trim();
            }

            // minuteMarker was found before the am/pm suffix was cut, so it still indexes the
            // shortened value; e.g. "2:30pm" becomes "2:30", minute 30, hour 2, then 14.
            if (minuteMarker > 0) {
                minute = Integer.parseInt(value.substring(minuteMarker + 1));
            }
            hour = Integer.parseInt(value.substring(0, minuteMarker > 0 ? minuteMarker : value.length()).trim());

            if (amPmMarker > 0) {
                if (isPm && hour < 12) {
                    hour += 12; // make hours 24 hour time
                }
                else if (!isPm && hour == 12) {
                    hour = 0;
                }
            }

            // Continuing the example, "2:30pm" returns (14*60+30)*60000 = 52200000 ms past
            // midnight.
            return ((hour * 60) + minute) * 60 * 1000;
        }
    }
}
