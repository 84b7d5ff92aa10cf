/*
 * Lists time units, each with a fixed millisecond length for arithmetic conversion and a Calendar
 * field for calendar-aware shifts of a Date.
 */
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.TypeUtilities;

import java.util.Calendar;
import java.util.Date;

/**
 * A helper enum for general time units along with conversion helpers.  Conversions are done
 * primary using the static {@link #toMillis(Double, TimeUnits)} and
 * {@link #fromMillis(long, TimeUnits)}.
 */
public enum TimeUnits {

    MS(1, Calendar.MILLISECOND),
    SEC(1000, Calendar.SECOND),
    MIN(60 * 1000, Calendar.MINUTE),
    HOUR(60 * 60 * 1000, Calendar.HOUR),
    DAY(24 * 60 * 60 * 1000, Calendar.DAY_OF_YEAR),
    WEEK(7 * 24 * 60 * 60 * 1000, Calendar.WEEK_OF_YEAR),
    /**
     * MONTH and YEAR are fixed at 30 and 365 days, so toMillis treats every month and year alike
     * while before and after follow the real calendar; the long literal keeps these products from
     * overflowing int.
     */
    MONTH(30 * 24 * 60 * 60 * 1000L, Calendar.MONTH),
    YEAR(365 * 24 * 60 * 60 * 1000L, Calendar.YEAR);

    private long multiplier;
    private int calendarField;

    TimeUnits(long multiplier, int calendarField) {
        this.multiplier = multiplier;
        this.calendarField = calendarField;
    }

    public long getMilliMultiplier() {
        return multiplier;
    }

    /**
     * Example: toMillis(1.5, MIN) is 1.5 * 60000 = 90000; a null time throws on unboxing.
     */
    public static long toMillis(Double time, TimeUnits units) {
        return TypeUtilities.toLong(time * units.getMilliMultiplier());
    }

    public static double fromMillis(long millis, TimeUnits destUnits) {
        return millis / (double) destUnits.getMilliMultiplier();
    }

    public int getCalendarField() {
        return calendarField;
    }

    public Date before(Date date, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(calendarField, -amount);
        return c.getTime();
    }

    public Date after(Date date, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(calendarField, amount);
        return c.getTime();
    }
}
