// Stand-in for com.serotonin.bacnet4j.type.primitive.Date of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;

/** A BACnet Date: the full year, month, day of month and day of week. */
public class Date extends Primitive {
    private final int year;
    private final Month month;
    private final int day;
    private final DayOfWeek dayOfWeek;

    public Date(int year, Month month, int day, DayOfWeek dayOfWeek) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.dayOfWeek = dayOfWeek;
    }

    public Date(GregorianCalendar now) {
        this(now.get(Calendar.YEAR), Month.valueOf((byte) (now.get(Calendar.MONTH) + 1)),
            now.get(Calendar.DAY_OF_MONTH), DayOfWeek.valueOf(((now.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1));
    }

    public int getYear() {
        return year;
    }

    public Month getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public DayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Date d && d.year == year && d.month == month && d.day == day && d.dayOfWeek == dayOfWeek;
    }

    @Override
    public int hashCode() {
        return Objects.hash(year, month, day, dayOfWeek);
    }

    @Override
    public String toString() {
        return "Date [year=" + year + ", month=" + month + ", day=" + day + ", dayOfWeek=" + dayOfWeek + "]";
    }
}
