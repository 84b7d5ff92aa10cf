/*
 * Each constant pairs a millisecond multiplier with a Calendar field. The static helpers convert
 * between units and milliseconds by multiplying or dividing. before and after shift a Date with
 * Calendar arithmetic in the default time zone, and toString(Locale) looks up a localized name.
 */
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.Localized;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public enum TimeUnits implements Localized {
    MS(1, Calendar.MILLISECOND),
    SEC(1000, Calendar.SECOND),
    MIN(1000 * 60, Calendar.MINUTE),
    HOUR(1000 * 60 * 60, Calendar.HOUR),
    DAY(1000 * 60 * 60 * 24, Calendar.DAY_OF_YEAR),
    WEEK(1000 * 60 * 60 * 24 * 7, Calendar.WEEK_OF_YEAR),
    /**
     * MONTH and YEAR start from 1000L because their products exceed int range; for example, 30
     * days is 2,592,000,000 ms.
     */
    MONTH(1000L * 60 * 60 * 24 * 30, Calendar.MONTH),
    YEAR(1000L * 60 * 60 * 24 * 365, Calendar.YEAR);
    //The month and year multipliers are only approximations

    private long multiplier;
    private int calendarField;

    TimeUnits(long multiplier, int calendarField) {
        this.multiplier = multiplier;
        this.calendarField = calendarField;
    }

    public long getMilliMultiplier() {
        return multiplier;
    }

    public static long toMillis(Double time, TimeUnits units) {
        // The product is formed as a double before conversion; for example, 1.5 with HOUR gives
        // 5400000.0.
        return TypeUtilities.toLong(time * units.getMilliMultiplier());
    }

    /**
     * Whole-number form; for example 2 with MIN gives 120000.
     */
    public static long toMillis(long time, TimeUnits units) {
        return time * units.getMilliMultiplier();
    }

    public static double fromMillis(long millis, TimeUnits destUnits) {
        // The cast keeps the fraction; for example, 90000 ms in MIN gives 1.5, not 1.
        return (double) millis / destUnits.getMilliMultiplier();
    }

    public int getCalendarField() {
        return calendarField;
    }

    public Date before(Date date, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add uses real month and year lengths, not the approximate multipliers.
        c.add(calendarField, -amount);
        return c.getTime();
    }

    public Date after(Date date, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(calendarField, amount);
        return c.getTime();
    }

    public String toString(Locale locale) {
        return BundleUtil.get().getStringLenient(locale, "enums.TimeUnitsVerbose." + name());
    }
}
