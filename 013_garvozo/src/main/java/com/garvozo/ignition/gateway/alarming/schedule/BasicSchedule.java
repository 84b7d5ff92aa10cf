/*
 * Decides whether a moment falls inside a schedule made of per-weekday time-of-day timelines. The
 * schedule can also cycle through on/off runs of weeks or days counted from a start date, and can
 * skip holidays. The constructor parses the config once into seven timeline slots plus repeat
 * settings; contains then applies the repeat filter, picks the slot for the day of week, tests the
 * time of day and finally checks holidays. If parsing throws, the error is logged and slots not
 * yet filled stay null, so contains returns false on those days.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.common.user.schedule.ScheduleRepeatStyle;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;

public class BasicSchedule implements Schedule {

    private final String name;
    private final boolean excludeHolidays;
    /**
     * A slot is found by the ISO day-of-week value minus one, so Monday (1) uses index 0 and
     * Sunday (7) uses index 6; a null slot means the schedule is never active that day.
     */
    private final Timeline[] timelines = new Timeline[7];   // index 0 = monday

    private ScheduleRepeatStyle repeat;
    private int skipOn;
    private int skipOff;
    /**
     * Midnight of the configured start day in the system zone; the whole-day counts in contains
     * are measured from it.
     */
    private ZonedDateTime skipStart;

    private static final LoggerEx log = LogUtil.getSystemLogger("ScheduleManager");

    public BasicSchedule(String name, BasicScheduleConfig config) {
        this.name = name;
        excludeHolidays = config.getObserveHolidays();

        try {
            var parser = Timeline.createParser(Timeline.TimelineStyle.TimeOfDay);

            // All-days takes precedence over weekdays, which takes precedence over the per-day
            // flags; the times of the lower-priority options are then ignored.
            if (config.getAllDays()) {
                Timeline timeline = parser.parse(config.getAllDayTime());
                Arrays.fill(timelines, timeline);
            } else if (config.getWeekDays()) {
                Timeline timeline = parser.parse(config.getWeekDayTime());
                Arrays.fill(timelines, timeline);

                // fill() covers every day; null out saturday + sunday
                timelines[5] = null;
                timelines[6] = null;
            } else {
                // The variable is reset to null after each day, so a disabled day gets a null slot
                // instead of the previous day's timeline.
                Timeline timeline = null;

                if (config.getMonday()) {
                    timeline = parser.parse(config.getMondayTime());
                }
                timelines[0] = timeline;
                timeline = null;

                if (config.getTuesday()) {
                    timeline = parser.parse(config.getTuesdayTime());
                }
                timelines[1] = timeline;
                timeline = null;

                if (config.getWednesday()) {
                    timeline = parser.parse(config.getWednesdayTime());
                }
                timelines[2] = timeline;
                timeline = null;

                if (config.getThursday()) {
                    timeline = parser.parse(config.getThursdayTime());
                }
                timelines[3] = timeline;
                timeline = null;

                if (config.getFriday()) {
                    timeline =  parser.parse(config.getFridayTime());
                }
                timelines[4] = timeline;
                timeline = null;

                if (config.getSaturday()) {
                    timeline = parser.parse(config.getSaturdayTime());
                }
                timelines[5] = timeline;
                timeline = null;

                if (config.getSunday()) {
                    timeline = parser.parse(config.getSundayTime());
                }
                timelines[6] = timeline;
            }

            this.repeat = config.getRepeatMode();
            // The skip fields are set only when repeating is on and a start date exists. Otherwise
            // skipStart stays null, and contains returns false for Weekly and Daily.
            if (repeat != ScheduleRepeatStyle.Off && config.getStartingAt() != null) {
                this.skipOn = config.getRepeatOn();
                this.skipOff = config.getRepeatOff();
                this.skipStart = ZonedDateTime.ofInstant(config.getStartingAt().toInstant(), ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS);
            }
        } catch (Exception ex) {
            log.errorf("Unable to parse timeline for schedule \"%s\"", name, ex);
        }
    }

    @Override
    public boolean contains(long date, List<Holiday> holidays) {
        var cmp = ZonedDateTime.ofInstant(Instant.ofEpochMilli(date), ZoneId.systemDefault());
        log.tracef("Evaluating schedule \"%s\" for date: %s", name, cmp);

        if (repeat == ScheduleRepeatStyle.Weekly) {
            if (skipStart == null) {
                warnOncePerMinute(String.format("Schedule \"%s\" is set to repeat weekly but no start date configured.", name));
                return false;
            } else {
                // Whole days between the two midnights; floor division puts days -1 to -7 into
                // week -1 rather than week 0.
                int days = (int)ChronoUnit.DAYS.between(skipStart, cmp.truncatedTo(ChronoUnit.DAYS));
                int weeks = (int)Math.floor(days / 7.0);

                int total = skipOn + skipOff;
                if (total == 0) {
                    warnOncePerMinute(String.format("Schedule \"%s\" is set to repeat weekly but no weeks on/off configured.", name));
                    return false;
                } else {
                    int value;
                    // The position in the on/off cycle is kept in the range 0 to total-1 even for
                    // weeks before the start. For example, with 2 weeks on and 1 off (total 3),
                    // week -1 gives 2 + (0 % 3) = 2, an off week, and week -3 gives 2 + (-2) = 0,
                    // an on week.
                    if (weeks >= 0) {
                        value = weeks % total;
                    } else {
                        value = (total - 1 + ((weeks + 1) % total));
                    }
                    // Positions 0 to skipOn-1 are on weeks and the rest are off weeks.
                    if (value >= skipOn) {
                        warnOncePerMinute(String.format("Evaluating schedule \"%s\", " +
                            "returning false because this is an off week.", name));
                        return false;
                    }
                }
            }
        } else if (repeat == ScheduleRepeatStyle.Daily) {
            if (skipStart == null) {
                warnOncePerMinute(String.format("Schedule \"%s\" is set to " +
                    "repeat daily but no start date configured.", name));
                return false;
            } else {
                // A start in the future only logs a warning and applies no day filter; evaluation
                // then falls through to the timeline check.
                if (skipStart.isAfter(cmp)) {
                    warnOncePerMinute(String.format("Evaluating schedule \"%s\". " +
                        "Day skipping is enabled but start day is in the future.", name));
                } else {
                    // skipStart is midnight, so this counts whole days. With 2 days on and 1 off
                    // from a Monday, Wednesday is position 2 (off) and Thursday is position 0
                    // (on).
                    int days = (int)ChronoUnit.DAYS.between(skipStart, cmp);
                    int total = skipOn + skipOff;
                    if (total == 0) {
                        warnOncePerMinute(String.format("Schedule \"%s\" is set to " +
                            "repeat daily but no weeks on/off configured.", name));
                        return false;
                    } else {
                        int value;
                        if (days >= 0) {
                            value = days % total;
                        } else {
                            value = (total - 1) + ((days + 1) % total);
                        }
                        if (value >= skipOn) {
                            log.tracef("Evaluating schedule \"%s\", " +
                                "returning false because this is an off day.", name);
                            return false;
                        }
                    }
                }
            }
        }

        int dayOfWeek = cmp.getDayOfWeek()
            .getValue();
        Timeline timeline = timelines[dayOfWeek - 1];

        if (timeline == null) {
            log.tracef("Evaluating schedule \"%s\": No " +
                "timeline for this day of week: %s", name, dayOfWeek);
            return false;
        }

        boolean scheduleActive = timeline.covered(Timeline.TimelineStyle.TimeOfDay.toLongForStyle(date));
        log.tracef("Evaluating schedule \"%s\": Timeline for day of week %s returned %s", name, dayOfWeek, scheduleActive);
        // Holidays are checked only once the timeline says the schedule is active, and only if the
        // schedule observes holidays and a list was given.
        if (scheduleActive && excludeHolidays && holidays != null) {
            for (Holiday h : holidays) {
                if (h.sameDay(cmp)) {
                    log.tracef("Evaluating schedule \"%s\": schedule not active because of holiday.", name);
                    return false;
                }
            }
        }
        return scheduleActive;
    }


    /**
     * Casting a moderately wide net, print out a notification message for every evaluation of a schedule of a particular type
     * without ruining the logs.
     */
    private void warnOncePerMinute(String message) {
        // With debug logging on, every warning is written; otherwise LogUtil limits each message
        // to about once a minute.
        if (log.isDebugEnabled()) {
            log.warn(message);
        } else {
            LogUtil.logOncePerMinute(log, Level.WARN, message);
        }
    }
}
