// Stand-in for com.serotonin.bacnet4j.type.primitive.Time of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** A BACnet Time: hour, minute, second and hundredths. */
public class Time extends Primitive {
    private final int hour;
    private final int minute;
    private final int second;
    private final int hundredth;

    public Time(int hour, int minute, int second, int hundredth) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.hundredth = hundredth;
    }

    public Time(GregorianCalendar now) {
        this(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND),
            now.get(Calendar.MILLISECOND) / 10);
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    public int getHundredth() {
        return hundredth;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Time t && t.hour == hour && t.minute == minute && t.second == second && t.hundredth == hundredth;
    }

    @Override
    public int hashCode() {
        return ((hour * 60 + minute) * 60 + second) * 100 + hundredth;
    }

    @Override
    public String toString() {
        return String.format("%02d:%02d:%02d.%02d", hour, minute, second, hundredth);
    }
}
