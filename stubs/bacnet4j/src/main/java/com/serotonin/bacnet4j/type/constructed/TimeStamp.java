// Stand-in for com.serotonin.bacnet4j.type.constructed.TimeStamp of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.Time;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import java.util.Objects;

/** A BACnet time stamp: one of a time, a sequence number or a date and time. */
public class TimeStamp extends BaseType {
    private final Time time;
    private final UnsignedInteger sequenceNumber;
    private final DateTime dateTime;

    private TimeStamp(Time time, UnsignedInteger sequenceNumber, DateTime dateTime) {
        this.time = time;
        this.sequenceNumber = sequenceNumber;
        this.dateTime = dateTime;
    }

    public TimeStamp(Time time) {
        this(Objects.requireNonNull(time), null, null);
    }

    public TimeStamp(UnsignedInteger sequenceNumber) {
        this(null, Objects.requireNonNull(sequenceNumber), null);
    }

    public TimeStamp(DateTime dateTime) {
        this(null, null, Objects.requireNonNull(dateTime));
    }

    public boolean isTime() {
        return time != null;
    }

    public boolean isSequenceNumber() {
        return sequenceNumber != null;
    }

    public boolean isDateTime() {
        return dateTime != null;
    }

    public Time getTime() {
        return time;
    }

    public UnsignedInteger getSequenceNumber() {
        return sequenceNumber;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeStamp t && Objects.equals(t.time, time) && Objects.equals(t.sequenceNumber, sequenceNumber)
            && Objects.equals(t.dateTime, dateTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(time, sequenceNumber, dateTime);
    }

    @Override
    public String toString() {
        return "TimeStamp [" + (time != null ? time : sequenceNumber != null ? sequenceNumber : dateTime) + "]";
    }
}
