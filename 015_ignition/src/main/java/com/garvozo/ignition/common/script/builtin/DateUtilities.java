package com.garvozo.ignition.common.script.builtin;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date arithmetic and date parts, shared by the "system.date" script module and the expression functions of the
 * same names. All calculations use the system's default time zone; months are numbered from 0 (January) and days of
 * the week from 1 (Sunday), as in {@link Calendar}.
 */
public class DateUtilities {

    /**
     * A double divisor keeps fractional offsets: a +05:30 zone gives 19800000 / 3600000.0 = 5.5.
     */
    private static final double MILLIS_PER_HOUR = 60 * 60 * 1000.0;

    private static ZonedDateTime zoned(Date date) {
        // Every calculation goes through the system default zone, so results change if that zone
        // is changed while running.
        return date.toInstant().atZone(ZoneId.systemDefault());
    }

    private static Date toDate(ZonedDateTime time) {
        return Date.from(time.toInstant());
    }

    private static Calendar calendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    public static Date addMillis(Date date, int value) {
        // Milliseconds through hours are added on the instant timeline, as exact durations.
        return toDate(zoned(date).plus(value, ChronoUnit.MILLIS));
    }

    public static Date addSeconds(Date date, int value) {
        return toDate(zoned(date).plusSeconds(value));
    }

    public static Date addMinutes(Date date, int value) {
        return toDate(zoned(date).plusMinutes(value));
    }

    public static Date addHours(Date date, int value) {
        return toDate(zoned(date).plusHours(value));
    }

    public static Date addDays(Date date, int value) {
        // Days and longer are added on the local calendar. One day across a spring daylight saving
        // change is 23 real hours, with the clock time kept.
        return toDate(zoned(date).plusDays(value));
    }

    public static Date addWeeks(Date date, int value) {
        return toDate(zoned(date).plusWeeks(value));
    }

    public static Date addMonths(Date date, int value) {
        // The day is clamped to the end of a shorter month: January 31 plus one month gives
        // February 28, or 29 in a leap year.
        return toDate(zoned(date).plusMonths(value));
    }

    public static Date addYears(Date date, int value) {
        return toDate(zoned(date).plusYears(value));
    }

    /**
     * @return the number of whole milliseconds from the first date to the second (negative if the second is earlier)
     */
    public static long millisBetween(Date date1, Date date2) {
        // Each between method counts whole units and drops any remainder, so dates 1,999 ms apart
        // are 1 second apart.
        return ChronoUnit.MILLIS.between(zoned(date1), zoned(date2));
    }

    public static long secondsBetween(Date date1, Date date2) {
        return ChronoUnit.SECONDS.between(zoned(date1), zoned(date2));
    }

    public static long minutesBetween(Date date1, Date date2) {
        return ChronoUnit.MINUTES.between(zoned(date1), zoned(date2));
    }

    public static long hoursBetween(Date date1, Date date2) {
        return ChronoUnit.HOURS.between(zoned(date1), zoned(date2));
    }

    public static long daysBetween(Date date1, Date date2) {
        // Days count on the local calendar. 23:00 to 01:00 the next day is 0 days, while a 23-hour
        // daylight saving day still counts as 1.
        return ChronoUnit.DAYS.between(zoned(date1), zoned(date2));
    }

    public static long weeksBetween(Date date1, Date date2) {
        return ChronoUnit.WEEKS.between(zoned(date1), zoned(date2));
    }

    public static long monthsBetween(Date date1, Date date2) {
        // January 31 to February 28 is 0 months, as the end's day of month is lower than the
        // start's.
        return ChronoUnit.MONTHS.between(zoned(date1), zoned(date2));
    }

    public static long yearsBetween(Date date1, Date date2) {
        return ChronoUnit.YEARS.between(zoned(date1), zoned(date2));
    }

    public static boolean isAfter(Date date1, Date date2) {
        return date1.after(date2);
    }

    public static boolean isBefore(Date date1, Date date2) {
        return date1.before(date2);
    }

    /**
     * @return true if the date lies between the start and end dates, both included
     */
    public static boolean isBetween(Date date, Date start, Date end) {
        // When start is after end no date can pass both tests, so the result is always false.
        return !date.before(start) && !date.after(end);
    }

    public static Date fromMillis(long millis) {
        return new Date(millis);
    }

    public static long toMillis(Date date) {
        return date.getTime();
    }

    /**
     * @return the start (00:00:00.000) of the date's day
     */
    public static Date midnight(Date date) {
        // On a day whose midnight falls in a daylight saving gap, this gives the first valid local
        // time after it.
        return toDate(zoned(date).truncatedTo(ChronoUnit.DAYS));
    }

    /**
     * @return the date with its time of day set to the given hour (0-23), minute and second; milliseconds are kept
     */
    public static Date setTime(Date date, int hour, int minute, int second) {
        Calendar cal = calendar(date);
        // Out-of-range values are not rejected; the lenient calendar rolls them over, so hour 24
        // gives 00:00 of the next day.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        return cal.getTime();
    }

    /**
     * @param month the month, 0 (January) to 11
     * @return midnight of the given day
     */
    public static Date getDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // Clearing first makes the unset time fields zero instead of the current time's.
        cal.clear();
        // The lenient calendar rolls over out-of-range values here too: month 12 is January of the
        // next year, and day 0 is the last day of the previous month.
        cal.set(year, month, day);
        return cal.getTime();
    }

    /**
     * @return 0 before noon, 1 from noon on
     */
    public static int getAMorPM(Date date) {
        return calendar(date).get(Calendar.AM_PM);
    }

    public static int getDayOfMonth(Date date) {
        return calendar(date).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * @return 1 (Sunday) to 7 (Saturday)
     */
    public static int getDayOfWeek(Date date) {
        return calendar(date).get(Calendar.DAY_OF_WEEK);
    }

    public static int getDayOfYear(Date date) {
        return calendar(date).get(Calendar.DAY_OF_YEAR);
    }

    /**
     * @return the hour on a 12 hour clock, 0 to 11
     */
    public static int getHour12(Date date) {
        // Both noon and midnight give 0.
        return calendar(date).get(Calendar.HOUR);
    }

    /**
     * @return the hour of the day, 0 to 23
     */
    public static int getHour24(Date date) {
        return calendar(date).get(Calendar.HOUR_OF_DAY);
    }

    /**
     * @return the milliseconds within the second, 0 to 999
     */
    public static int getMillis(Date date) {
        return calendar(date).get(Calendar.MILLISECOND);
    }

    public static int getMinute(Date date) {
        return calendar(date).get(Calendar.MINUTE);
    }

    /**
     * @return 0 (January) to 11
     */
    public static int getMonth(Date date) {
        return calendar(date).get(Calendar.MONTH);
    }

    /**
     * @return 1 to 4
     */
    public static int getQuarter(Date date) {
        // Month 7 (August) gives 7 / 3 + 1 = 3.
        return getMonth(date) / 3 + 1;
    }

    public static int getSecond(Date date) {
        return calendar(date).get(Calendar.SECOND);
    }

    public static int getYear(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /**
     * @return the id of the system's time zone, e.g. "America/Los_Angeles"
     */
    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * @return the offset from UTC of the system's time zone now, in hours, daylight saving time included
     */
    public static double getTimezoneOffset() {
        return getTimezoneOffset(new Date());
    }

    /**
     * @return the offset from UTC of the system's time zone at the given date, in hours, daylight saving time
     * included
     */
    public static double getTimezoneOffset(Date date) {
        // A zone at UTC-7 on that date gives -25200000 / 3600000.0 = -7.0.
        return TimeZone.getDefault().getOffset(date.getTime()) / MILLIS_PER_HOUR;
    }

    /**
     * @return the offset from UTC of the system's time zone in hours, without daylight saving time
     */
    public static double getTimezoneRawOffset() {
        return TimeZone.getDefault().getRawOffset() / MILLIS_PER_HOUR;
    }

    /**
     * @return true if daylight saving time is in effect now
     */
    public static boolean isDaylightTime() {
        return isDaylightTime(Date.from(Instant.now()));
    }

    public static boolean isDaylightTime(Date date) {
        return TimeZone.getDefault().inDaylightTime(date);
    }
}
