package com.garvozo.ignition.common.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The TimeOfDaySchedule holds a list of time frames of different types.
 */
public class TimeOfDaySchedule {
    /**
     * Lower clamp for parsed times and the start of the first half when a range wraps past
     * midnight.
     */
    private static final SymbolicTime MIN_TIME = new SymbolicTime(0);
    /**
     * Upper clamp for parsed times; 24:00 is 86,400,000 ms, the end of a wrapped range's second
     * half.
     */
    private static final SymbolicTime MAX_TIME = new SymbolicTime(24);
    private final List<Timeframe> times;
    
    private TimeOfDaySchedule(List<Timeframe> times) {
        this.times = times;
    }

    protected long toSymbolicTime(long absoluteTime) {
        return toSymbolicTime(new DateTime(absoluteTime));
    }

    /**
     * Maps an instant to milliseconds since local midnight in the DateTime's zone, e.g.
     * 01:30:05.250 becomes 5,405,250.
     */
    protected long toSymbolicTime(DateTime absoluteTime) {
        DateTime dt = absoluteTime;
        return TimeUnit.HOURS.toMillis(dt.getHourOfDay()) + TimeUnit.MINUTES.toMillis(dt.getMinuteOfHour()) +
                TimeUnit.SECONDS.toMillis(dt.getSecondOfMinute()) + dt.getMillisOfSecond();
    }

    protected long toAbsoluteTime(DateTime baseTime, long symbolicTime, boolean nextDay) {
        return toAbsoluteTime(baseTime, symbolicTime, nextDay, 0);
    }

    /**
     * The dstOffset is added to the base's time of day before the difference is taken, so a caller
     * can shift the target by a zone-offset change between the two instants.
     */
    protected long toAbsoluteTime(DateTime baseTime, long symbolicTime, boolean nextDay, long dstOffset) {
        long baseTimeMillis = baseTime.getMillis();
        long baseTimeSymbolic = toSymbolicTime(baseTime) + dstOffset;
        long diff = symbolicTime - baseTimeSymbolic;
        DateTime ret;

        // For the next day the fields are set on the calendar directly rather than by adding a
        // millisecond difference, so the result lands on that wall-clock time the next day.
        if (nextDay) {
            long hours = symbolicTime / TimeUnit.HOURS.toMillis(1);
            long minutes = ((symbolicTime % TimeUnit.HOURS.toMillis(1)) / TimeUnit.MINUTES.toMillis(1));
            long seconds = ((symbolicTime % TimeUnit.MINUTES.toMillis(1)) / TimeUnit.SECONDS.toMillis(1));
            long ms = symbolicTime % 1000;

            ret = new DateTime(baseTime)
            .withHourOfDay((int) hours)
            .withMinuteOfHour((int) minutes)
            .withSecondOfMinute((int) seconds)
            .withMillisOfSecond((int) ms)
            .plusDays(1);
        } else {
            ret = new DateTime(baseTimeMillis + diff);

            // A negative difference means the target time of day has already passed today, so it
            // is moved to the same time tomorrow.
            if (diff < 0)
                ret = ret.plusDays(1);
        }

        return ret.getMillis();
    }
    
    /**
     * Check to see if a given absolute time is contained in any of the
     * actual time periods that have been added to this {@link TimeOfDaySchedule}.
     * Any single event ({@link SymbolicTime}) time frames are ignored.
     * @param absoluteTime Absolute time used to check if in a schedule period
     * @return True if the provided time is covered by one of the scheduled periods, false otherwise
     */
    public boolean isCovered(long absoluteTime) {
        long symbolicTime = toSymbolicTime(absoluteTime);
        Index ndx = indexOf(symbolicTime);
        
        if (ndx != null && ndx.isCovered())
            return true;
        
        // A time after a range's last aligned tick but before its end is still inside the range.
        for (Timeframe tf : times) {
            if (!tf.isSingleEvent() && tf.start() <= symbolicTime && tf.end() > symbolicTime)
                return true;
        }
        
        return false;
    }
    
    /**
     * Gets the next event that is scheduled to occur subsequent to the provided absolute time.
     * @param absoluteTime The time datum to use for finding the next scheduled event
     * @return A {@link ScheduledTime} object that contains the next time that is scheduled to occur,
     *   or null if there are no scheduled events.
     */
    public ScheduledTime nextEvent(long absoluteTime) {
        DateTime absTime = new DateTime(absoluteTime);
        long symbolicTime = toSymbolicTime(absTime);
        Index ndx = indexOf(symbolicTime);
        
        if (ndx == null) {
            return null;
        } else {
            Timeframe tf = times.get(ndx.getPosition());
            // Inside a range the next aligned tick (or the current time, with no alignment) is
            // used; otherwise the frame's start.
            long nextAbsTime = toAbsoluteTime(absTime, ndx.isCovered() ? tf.nextEvent(symbolicTime) : tf.start(), ndx.isNextDay(), 0);
            DateTimeZone dtz = DateTimeZone.getDefault();
            // A non-zero value means the zone offset differs between the datum and the computed
            // time, so a DST change lies between them; e.g. +3,600,000 when entering summer time.
            long dstOffset = (long) dtz.getOffset(nextAbsTime) - dtz.getOffset(absoluteTime);
            int retPos = ndx.getPosition();
            Date retDate = new Date(nextAbsTime);
            
            if (dstOffset != 0) {
                // There is a DST transition somewhere between the datum and the scheduled time,
                // so we need to check if the index could change in that time span. Note that
                // we need to do this to ensure that the index represents the proper day/time, but
                // **does not** cover the case where going back to standard time results in an hour
                // that spans the next SymbolicTime start.
                long transition = dtz.nextTransition(absoluteTime);
                long symbolicTime2 = symbolicTime + dstOffset;
                Index ndx2 = indexOf(symbolicTime2);
                Timeframe tf2 = ndx2 == null ? null : times.get(ndx2.getPosition());                
                
                // Index.equals compares position, next-day flag and coverage, so the frame is
                // taken as unchanged only when all three match.
                if (tf2 == null || ndx.equals(ndx2)) {
                    // The next time was in the same frame, or there is not an event that is scheduled
                    // in what would be the next slot, so adjust the time. The exception to this is
                    // when the time is already covered by a range, in which case we will
                    // use the "current" event time.
                    Date adjusted = new Date(toAbsoluteTime(absTime, ndx.isCovered() ? tf.nextEvent(symbolicTime) : tf.start(),
                            ndx.isNextDay(), dstOffset));
                    
                    // When already inside a range the unadjusted event time is kept.
                    if (!ndx.isCovered())
                        retDate = adjusted;
                } else {
                    Date adjusted = new Date(toAbsoluteTime(absTime, ndx2.isCovered() ? tf2.nextEvent(symbolicTime2) : tf2.start(),
                            ndx2.isNextDay(), dstOffset));

                    long adjustedMillis = adjusted.getTime();                    
                    // The original next-day slot is kept if the shifted slot falls before the
                    // transition or would not come earlier than the unshifted result.
                    boolean useOldIndex = ndx.isNextDay() && !ndx2.isNextDay() && 
                            ((transition > adjustedMillis) || (adjustedMillis >= retDate.getTime()));

                    if (!useOldIndex) {
                        retPos = ndx2.getPosition();
                        retDate = adjusted;
                    }
                } 
            }
                        
            // The returned id is the frame's position in the sorted list.
            return new ScheduledTime(retPos, retDate, toSymbolicTime(retDate.getTime()));
        }
    }

    /**
     * Finds the appropriate entry for a point in time.
     * @param symbolicTime Symbolic start time
     * @return If the time is inside one of the schedules or before a single event,
     *   then the position points to that event and <code>isNextDay()</code> is false. If the
     *   time is after today's events, then <code>isNextDay()</code> is true and the position is
     *   set to the next event going forward. If it is before the schedule, position is also set to the
     *   next event.
     */
    protected Index indexOf(long symbolicTime) {
        if (times.isEmpty())
            return null;

        int pos = 0;
        boolean nextDay = false;
        boolean covered = false;

        // Look for the first frame that still has an event at or after symbolicTime
        for(; pos < times.size(); pos++) {
            Timeframe temp = times.get(pos);

            // Both frame kinds return -1 once the time is past them, so this finds the first frame
            // not yet over.
            if(temp.nextEvent(symbolicTime) >= 0) {
                // A single event's start equals its event time, and this line is reached only when
                // the time is strictly before it, so single events never count as covered.
                covered = temp.start() <= symbolicTime;
                break;
            }
        }

        if (pos == times.size()) {
            // This means that the next available event is on the next day.
            pos = 0;
            nextDay = true;
        }
        
        return new Index(pos, nextDay, covered);
    }
    
    /**
     * Safe version for parsing time of day schedules. Will log any errors and make sure no exception is thrown.
     * @param value The schedule to parse
     * @return The parsed schedule, or null if the parsing was unsuccessful
     */
    public static TimeOfDaySchedule parseSafe(String value) {
        TimeOfDaySchedule ret = null;
        
        try {
            ret = parse(value);
        } catch(Exception e) {
            LogManager.getLogger(TimeOfDaySchedule.class).error(String.format("Error parsing '%s'", value), e);
        }
        
        return ret;
    }

    /**
     * Parses a schedule without alignment.
     * @param value The schedule to parse
     * @return The parsed schedule
     * @throws Exception if the schedule cannot be parsed
     */
    public static TimeOfDaySchedule parse(String value) throws Exception {
        return parse(value, 0);
    }
    
    public static TimeOfDaySchedule parse(String value, int alignmentMS) throws Exception {
        // Blank input yields an empty schedule, not an error; parts are comma separated, e.g.
        // "8am-5pm,17:30".
        String[] parts = StringUtils.isBlank(value) ? null : value.split(",");
        List<Timeframe> times = new ArrayList<>();
        
        if (parts != null && parts.length > 0) {            
            int pos = 0;
            
            for (int i = 0; i < parts.length; i++) {
                try {
                    // Blank parts between commas are skipped but still count towards the reported
                    // position.
                    if (!StringUtils.isBlank(parts[i])) {   
                        String pattern = parts[i].trim();
                        int sepNdx = pattern.indexOf('-');
                        SymbolicTime start = null;
                        SymbolicTime end = null;
                        
                        // Requiring index > 0 means a leading dash is not taken as a range
                        // separator.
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
                                // We are going to create two different schedules, breaking at midnight.
                                int alignmentOffset = 0;
                                
                                if (alignmentMS > 0) {
                                    // The wrapped morning half is shifted so its ticks continue
                                    // the evening's spacing across midnight; e.g. start 22:00 with
                                    // 7,200,000 ms alignment gives remainder 0 and offset 0, while
                                    // a 5,400,000 ms alignment gives remainder 1,800,000 and
                                    // offset 3,600,000.
                                    long remainder = (TimeUnit.HOURS.toMillis(24) - start.start()) % alignmentMS;
                                    
                                    alignmentOffset = remainder == 0 ? 0 : (int) (alignmentMS - remainder);
                                }
                                
                                times.add(new SymbolicTimeFrame(MIN_TIME, end, alignmentMS, alignmentOffset));
                                times.add(new SymbolicTimeFrame(start, MAX_TIME, alignmentMS));
                            }
                        }
                    } 
                } catch (Exception e) {
                    throw new ParseException(String.format("An error occurred parsing the pattern at position %d: %s", 
                            pos, e.getMessage()), pos);
                }
                
                // The position counts characters of the parts but not the commas between them.
                pos += parts[i].length();
            }
        }
        
        // Sorting by start is what indexOf depends on. The difference is cast to int, which is
        // valid because starts lie within one day (at most 86,400,000 ms).
        times.sort((o1, o2) -> (int) (o1.start() - o2.start()));
        
        return new TimeOfDaySchedule(times);
    }
    
    protected static SymbolicTime parsePart(String value) throws Exception {
        if (StringUtils.isBlank(value))
            return null;

        value = value.toLowerCase();
        int hour = 0;
        int minute = 0;
        int minuteMarker = 0;
        int amPmMarker = 0;
        boolean isPm = false;
        
        minuteMarker = value.indexOf('.');
        
        if (minuteMarker < 0)
            minuteMarker = value.indexOf(':');
        
        amPmMarker = value.indexOf("am");
        
        // When "am" is absent, isPm is set even if "pm" is also absent; it matters only when a
        // marker is found.
        if (amPmMarker < 0) {
            amPmMarker = value.indexOf("pm");
            isPm = true;
        }      
        
        // Accepts "h", "h:mm", "h.mm" with optional am/pm; a '.' is preferred over ':' as the
        // minute separator.
        if (amPmMarker > 0)
            value = value.substring(0, amPmMarker).trim();
                    
        if (minuteMarker > 0)
            minute = Integer.parseInt(value.substring(minuteMarker + 1));
               
        hour = Integer.parseInt(value.substring(0, minuteMarker > 0 ? minuteMarker : value.length()).trim());
        
        if (amPmMarker > 0) {
            // 12 pm stays 12, 12 am becomes 0; e.g. "5:30pm" gives hour 17, minute 30.
            if (isPm && hour < 12) {
                hour += 12;
            } else if (!isPm && hour == 12) {
                hour = 0;
            }
        }
        
        SymbolicTime ret = new SymbolicTime(hour, minute);
        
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
    
    protected static interface Timeframe {
        /**
         * Returns the symbolic start time of the frame.
         * @return The start time
         */
        public long start();
        
        /**
         * Returns the symbolic end time of the frame.
         * @return The end time
         */
        public long end();
        
        /**
         * Gets the next event time that occurs relative to the provided symbolic time.
         * @param symbolicTime The symbolic time relative to which to find the next event
         * @return The next event in the symbolic form, or -1 if none is available (the time is past the frame)
         */
        public long nextEvent(long symbolicTime);

        /**
         * Returns true if this timeframe refers to a single event
         * @return True for a single event, false otherwise
         */
        public boolean isSingleEvent();        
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
            this.msTotal = TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minute);            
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
        public long nextEvent(long msSinceMidnight) {
            // Only a time strictly before the event yields it; at or after it there is none.
            return msSinceMidnight < msTotal ? msTotal : -1;
        }
        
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
            // Before the frame, the next event is its start, whatever the alignment.
            if (symbolicTime < start()) {
                // The start of the schedule is the next item in the time frame
                return start();
            } if (alignment <= 0) {
                // With no alignment every instant inside [start, end) is itself an event.
                return start() <= symbolicTime && end() > symbolicTime ? symbolicTime : -1;
            } else {
                // Returns the next tick strictly after the time; e.g. start 8:00 and alignment
                // 900,000 at 8:07 gives 8:15, and at exactly 8:15 gives 8:30.
                long cnt = (symbolicTime - start()) / alignment;
                long time = start() + (alignment * (cnt + 1));
                
                return symbolicTime < end.end() && time < end.end() ? time : -1;
            }
        }

        public boolean isSingleEvent() {
            return false;
        }
        
        @Override
        public String toString() {
            return String.format("%s->%s", start, end);
        }
    }

    public static enum HitType {
        /** No schedule defined */
        None,
        /** This point in time is a single event */
        SingleEvent,
        /** This point in time is in one of a range */
        InsideRange,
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
         * A convenience method to allow independently keeping track of the "same" schedule time. This won't change
         * unless the schedule changes.
         * 
         * @return The schedule ID
         */
        public int getId() {
            return id;
        }
        
        public Date getAbsoluteDate() {
            return date;
        }
        
        public long getTimeOfDay() {
            return timeOfDay;
        }
    }

    protected class Index {
        int pos;
        boolean nextDay = false;
        boolean covered = false;

        public Index(int position, boolean nextDay, boolean covered) {
            this.pos = position;
            this.nextDay = nextDay;
            this.covered = covered;
        }

        public int getPosition() {
            return pos;
        }

        public boolean isNextDay() {
            return nextDay;
        }

        public boolean isCovered() {
            return covered;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Index))
                return false;

            Index other = (Index) obj;

            return other.pos == this.pos && other.nextDay == this.nextDay && other.covered == this.covered;
        }
    }
}
