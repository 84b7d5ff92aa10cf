/*
 * Decides whether a timestamp falls inside a schedule built from a stored schedule record. The
 * constructor looks up the profile name, parses one time-of-day timeline per weekday into a
 * seven-slot array, and reads the optional weekly or daily on/off repeat cycle. Each contains call
 * then applies three filters in order: the repeat cycle, the timeline for that day of the week,
 * and the holiday list when holidays are observed. Any filter that fails returns false, and
 * configuration gaps are reported through a warning helper that can throttle repeats.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import static com.garvozo.ignition.common.util.Timeline.TimelineStyle.TimeOfDay;
import static com.garvozo.ignition.gateway.alarming.schedule.BasicScheduleRecord.*;

import com.garvozo.ignition.common.user.schedule.ScheduleRepeatStyle;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.common.util.Timeline.TimelineParser;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleManagerImpl.Holiday;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.ReadableDateTime;

import fenmevik.dataset.SQuery;

public class BasicSchedule implements Schedule {

    String name;
    boolean excludeHolidays;
    /**
     * Indexed by Joda day of week minus one, so slot 0 is Monday and slot 6 is Sunday; a null slot
     * means the schedule is never active that day.
     */
    Timeline[] timelines = new Timeline[7];
    ScheduleRepeatStyle repeat;

    /**
     * Counts of consecutive on and off units (weeks or days, depending on repeat) in one cycle;
     * they are only read from the record when repeat is not Off and a start date is stored.
     */
    int skipOn;
    int skipOff;
    /**
     * Midnight of the configured start date, which anchors the cycle; it stays null when repeat is
     * Off or no start date is stored, and then Weekly and Daily evaluation returns false.
     */
    ReadableDateTime skipStart;

    private TimelineParser parser = Timeline.createParser(TimeOfDay);

    LoggerEx log = LogUtil.getSystemLogger("ScheduleManager");

    /**
     * Holiday list captured at construction; only the deprecated single-argument contains reads
     * it.
     */
    List<Holiday> holidays;

    public BasicSchedule(BasicScheduleRecord record, List<Holiday> holidays, GatewayContext context) {
        long profileId = record.getLong(ScheduleProfileId);
        SQuery<ScheduleProfileRecord> query = new SQuery<ScheduleProfileRecord>(ScheduleProfileRecord.META)
                .eq(ScheduleProfileRecord.ID, profileId);

        List<ScheduleProfileRecord> results = context.getPersistenceInterface().query(query);
        // If no profile matches, name stays null and shows as null in every log message.
        if (results != null && results.size() > 0) {
            this.name = results.get(0).getString(ScheduleProfileRecord.Name);
        }

        excludeHolidays = record.getBoolean(ObserveHolidays);

        this.holidays = holidays;

        try {
            // AllDays takes precedence over WeekDays, which takes precedence over the per-day
            // flags.
            if (record.getBoolean(AllDays)) {
                Timeline timeline = parser.parse(record.getString(AllDayTime));
                Arrays.fill(timelines, timeline);
            } else if (record.getBoolean(WeekDays)) {
                Timeline timeline = parser.parse(record.getString(WeekDayTime));
                Arrays.fill(timelines, timeline);
                // Slots 5 and 6 are Saturday and Sunday, so the weekday timeline covers Monday
                // through Friday only.
                timelines[5] = null;
                timelines[6] = null;
            } else {
                // The variable is reset to null before each day's flag check, so an unchecked day
                // gets no timeline instead of the previous day's.
                Timeline timeline;
                timeline = null;
                if (record.getBoolean(Monday)) {
                    timeline = parser.parse(record.getString(MondayTime));
                }
                timelines[0] = timeline;

                timeline = null;
                if (record.getBoolean(Tuesday)) {
                    timeline = parser.parse(record.getString(TuesdayTime));
                }
                timelines[1] = timeline;

                timeline = null;
                if (record.getBoolean(Wednesday)) {
                    timeline = parser.parse(record.getString(WednesdayTime));
                }
                timelines[2] = timeline;

                timeline = null;
                if (record.getBoolean(Thursday)) {
                    timeline = parser.parse(record.getString(ThursdayTime));
                }
                timelines[3] = timeline;

                timeline = null;
                if (record.getBoolean(Friday)) {
                    timeline = parser.parse(record.getString(FridayTime));
                }
                timelines[4] = timeline;

                timeline = null;
                if (record.getBoolean(Saturday)) {
                    timeline = parser.parse(record.getString(SaturdayTime));
                }
                timelines[5] = timeline;

                timeline = null;
                if (record.getBoolean(Sunday)) {
                    timeline = parser.parse(record.getString(SundayTime));
                }
                timelines[6] = timeline;
            }

            repeat = record.getEnum(Repeat);
            if (repeat != ScheduleRepeatStyle.Off &&
                !record.isNull(StartingAt)) {
                skipOn = record.getInt(RepeatOn);
                skipOff = record.getInt(RepeatOff);
                skipStart = new DateMidnight(record.getTimestamp(StartingAt));
            }
        } catch (Exception ex) {
            // Any exception, such as a parse failure, is logged and swallowed. Slots filled before
            // it keep their timelines, later ones stay null, and repeat may stay null, which
            // contains treats like no repeat.
            log.errorf("Unable to parse timeline for schedule \"%s\"", name, ex);
        }
    }

    /**
     * Same evaluation as the two-argument form, but holidays come from the list captured at
     * construction.
     */
    @Override
    @Deprecated
    public boolean contains(long date) {

        DateTime cmp = new DateTime(date);
        log.tracef("Evaluating schedule \"%s\" for date: %s", name, cmp);

        if (repeat == ScheduleRepeatStyle.Weekly) {
            if (skipStart == null) {
                warnOncePerMinute(String.format("Schedule \"%s\" is set to repeat weekly but no start date configured.", name));
                return false;
            }
            // Days from the start midnight to the compared day's midnight; the value is negative
            // when the date is before the start.
            int days = Days.daysBetween(skipStart, cmp.withTimeAtStartOfDay()).getDays();
            // Floor rather than truncation puts the day before the start in week -1 instead of
            // week 0.
            int weeks = (int) Math.floor(days / 7.0);
            int total = skipOn + skipOff;
            if (total == 0) {
                warnOncePerMinute(String.format("Schedule \"%s\" is set to repeat weekly but no weeks on/off configured.", name));
                return false;
            }
            int value;
            // Maps the week number into 0..total-1 as a floor modulus, because Java's % keeps the
            // sign. With skipOn 2 and skipOff 1 (total 3): week 4 gives 1, an on week; week -1
            // gives 2 + 0 = 2, an off week; week -3 gives 2 + (-2) = 0, an on week.
            if (weeks >= 0) {
                value = weeks % total;
            } else {
                value = total - 1 + ((weeks + 1) % total);
            }
            // Positions 0..skipOn-1 of each cycle are on; the rest are off.
            if (value >= skipOn) {
                log.tracef("Evaluating schedule \"%s\", returning false because this is an off week.", name);
                return false;
            }
        } else if (repeat == ScheduleRepeatStyle.Daily) {
            if (skipStart == null) {
                warnOncePerMinute(String.format("Schedule \"%s\" is set to repeat daily but no start date configured.", name));
                return false;
            }
            // A start date later than the date only logs a warning and skips the cycle check, so
            // the weekday timeline alone decides.
            if (skipStart.isAfter(cmp)) {
                warnOncePerMinute(String.format("Evaluating schedule \"%s\". Day skipping is enabled but start day is in the future.", name));
            } else {
                // Counts whole days from the start midnight to cmp itself, time of day included;
                // because skipStart is not after cmp here, days is zero or more.
                int days = Days.daysBetween(skipStart, cmp).getDays();
                int total = skipOn + skipOff;
                if (total == 0) {
                    warnOncePerMinute(String.format("Schedule \"%s\" is set to repeat daily but no weeks on/off configured.", name));
                    return false;
                }
                int value;
                if (days >= 0) {
                    value = days % total;
                } else {
                    value = total - 1 + ((days + 1) % total);
                }
                if (value >= skipOn) {
                    log.tracef("Evaluating schedule \"%s\", returning false because this is an off day.", name);
                    return false;
                }
            }
        }

        // Joda returns 1 for Monday through 7 for Sunday, which matches the array slots after
        // subtracting one.
        int dayOfWeek = cmp.getDayOfWeek();
        Timeline timeline = timelines[dayOfWeek - 1];
        if (timeline == null) {
            log.tracef("Evaluating schedule \"%s\": No timeline for this day of week: %s", name, dayOfWeek);
            return false;
        }
        // The timelines were parsed with the TimeOfDay style, so the timestamp is reduced with
        // that same style before the coverage test.
        boolean scheduleActive = timeline.covered(TimeOfDay.toLongForStyle(date));
        log.tracef("Evaluating schedule \"%s\": Timeline for day of week %s returned %s", name, dayOfWeek, scheduleActive);

        // Holidays are only scanned when the timeline already says active, and the first holiday
        // on the same day forces false.
        if (scheduleActive && excludeHolidays && holidays != null) {
            for (Holiday h : holidays) {
                if (h.sameDay(cmp)) {
                    // Happens on a holiday
                    log.tracef("Evaluating schedule \"%s\": schedule not active because of holiday.", name);
                    return false;
                }
            }
        }
        return scheduleActive;
    }

    /**
     * Main evaluation, with holidays supplied by the caller: repeat filter, then the day-of-week
     * timeline, then holidays, and each step can return false early.
     */
    @Override
    public boolean contains(long date, List<Holiday> holidays) {

        DateTime cmp = new DateTime(date);
        log.tracef("Evaluating schedule \"%s\" for date: %s", name, cmp);

        if (repeat == ScheduleRepeatStyle.Weekly) {
            if (skipStart == null) {
                warnOncePerMinute(String.format("Schedule \"%s\" is set to repeat weekly but no start date configured.", name));
                return false;
            }
            int days = Days.daysBetween(skipStart, cmp.withTimeAtStartOfDay()).getDays();
            int weeks = (int) Math.floor(days / 7.0);
            int total = skipOn + skipOff;
            if (total == 0) {
                warnOncePerMinute(String.format("Schedule \"%s\" is set to repeat weekly but no weeks on/off configured.", name));
                return false;
            }
            int value;
            if (weeks >= 0) {
                value = weeks % total;
            } else {
                value = total - 1 + ((weeks + 1) % total);
            }
            if (value >= skipOn) {
                warnOncePerMinute(String.format("Evaluating schedule \"%s\", returning false because this is an off week.", name));
                return false;
            }
        } else if (repeat == ScheduleRepeatStyle.Daily) {
            if (skipStart == null) {
                warnOncePerMinute(String.format("Schedule \"%s\" is set to repeat daily but no start date configured.", name));
                return false;
            }
            // As in the deprecated form, a future start date turns off day skipping for this call
            // instead of rejecting the date.
            if (skipStart.isAfter(cmp)) {
                warnOncePerMinute(String.format("Evaluating schedule \"%s\". Day skipping is enabled but start day is in the future.", name));
            } else {
                int days = Days.daysBetween(skipStart, cmp).getDays();
                int total = skipOn + skipOff;
                if (total == 0) {
                    warnOncePerMinute(String.format("Schedule \"%s\" is set to repeat daily but no weeks on/off configured.", name));
                    return false;
                }
                int value;
                if (days >= 0) {
                    value = days % total;
                } else {
                    value = total - 1 + ((days + 1) % total);
                }
                if (value >= skipOn) {
                    log.tracef("Evaluating schedule \"%s\", returning false because this is an off day.", name);
                    return false;
                }
            }
        }

        int dayOfWeek = cmp.getDayOfWeek();
        Timeline timeline = timelines[dayOfWeek - 1];
        if (timeline == null) {
            log.tracef("Evaluating schedule \"%s\": No timeline for this day of week: %s", name, dayOfWeek);
            return false;
        }
        boolean scheduleActive = timeline.covered(TimeOfDay.toLongForStyle(date));
        log.tracef("Evaluating schedule \"%s\": Timeline for day of week %s returned %s", name, dayOfWeek, scheduleActive);

        // A null holidays argument turns off the holiday check even when excludeHolidays is set.
        if (scheduleActive && excludeHolidays && holidays != null) {
            for (Holiday h : holidays) {
                if (h.sameDay(cmp)) {
                    // Happens on a holiday
                    log.tracef("Evaluating schedule \"%s\": schedule not active because of holiday.", name);
                    return false;
                }
            }
        }
        return scheduleActive;
    }


    /**
     * When debug logging is enabled, every warning is written; otherwise the message goes to
     * LogUtil.logOncePerMinute at WARN level, so repeated evaluations of a misconfigured schedule
     * are throttled.
     */
    private void warnOncePerMinute(String s) {
        if(log.isDebugEnabled()) {
            log.warn(s);
        } else {
            LogUtil.logOncePerMinute(log, Level.WARN, s);
        }
    }
}
