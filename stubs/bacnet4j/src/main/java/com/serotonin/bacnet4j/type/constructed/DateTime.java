// Stand-in for com.serotonin.bacnet4j.type.constructed.DateTime of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Time;
import java.util.GregorianCalendar;
import java.util.Objects;

/** A BACnet date and time. */
public class DateTime extends BaseType {
    private final Date date;
    private final Time time;

    public DateTime(Date date, Time time) {
        this.date = date;
        this.time = time;
    }

    public DateTime(GregorianCalendar now) {
        this(new Date(now), new Time(now));
    }

    public Date getDate() {
        return date;
    }

    public Time getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DateTime x && Objects.equals(x.date, date) && Objects.equals(x.time, time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, time);
    }

    @Override
    public String toString() {
        return "DateTime [" + "date=" + date + ", " + "time=" + time + "]";
    }
}
