/*
 * A bindable time window from start to end, marked available or not and given a note. It can test
 * whether a timestamp falls inside it. The constructor stores its fields without calling update();
 * only the setters do.
 */
package com.garvozo.ignition.common.user.schedule;

import com.google.common.base.Objects;
import com.palantir.ptoss.cinch.core.DefaultBindableModel;

import java.util.Date;

public class ScheduleAdjustment extends DefaultBindableModel {

    private Date start;
    private Date end;

    private boolean available;
    private String note;

    public ScheduleAdjustment(Date start, Date end, boolean available, String note) {
        this.start = start;
        this.end = end;
        this.available = available;
        this.note = note;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
        update();
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
        update();
    }

    /**
     * Both ends are inclusive and compared in epoch milliseconds. With start=1000 and end=2000,
     * timestamps 1000 and 2000 both match. A null start or end means no timestamp matches, and so
     * does a start later than the end.
     */
    public boolean contains(long timestamp) {
        if (start != null && end != null) {
            return (start.getTime() <= timestamp) && (end.getTime() >= timestamp);
        } else {
            return false;
        }
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
        update();
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
        update();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ScheduleAdjustment) {
            ScheduleAdjustment that = (ScheduleAdjustment) obj;
            return Objects.equal(start, that.start) && Objects.equal(end, that.end)
                && Objects.equal(available, that.available) && Objects.equal(note, that.note);
        } else {
            return false;
        }
    }
}
