/*
 * A named holiday date with an annual-repeat flag, as a bindable model. Its setters and set call
 * update(), and copy builds a new instance that shares the same Date object.
 */
package com.garvozo.ignition.common.user.schedule;

import com.palantir.ptoss.cinch.core.DefaultBindableModel;

import java.util.Date;

public class HolidayModel extends DefaultBindableModel implements Comparable<HolidayModel> {

    private String name;
    private Date date;
    private boolean repeatAnually;

    public HolidayModel(String name, Date date, boolean repeatAnually) {
        this.name = name;
        this.date = date;
        this.repeatAnually = repeatAnually;
    }

    public void set(HolidayModel that) {
        this.name = that.name;
        this.date = that.date;
        this.repeatAnually = that.repeatAnually;
        update();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        update();
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        update();
    }

    public boolean isRepeatAnually() {
        return repeatAnually;
    }

    public void setRepeatAnually(boolean repeatAnually) {
        this.repeatAnually = repeatAnually;
        update();
    }

    public HolidayModel copy() {
        return new HolidayModel(name, date, repeatAnually);
    }

    @Override
    public int compareTo(HolidayModel that) {
        if (this.repeatAnually == that.repeatAnually) {
            return this.date.compareTo(that.date);
        } else if (this.repeatAnually) {
            return -1;
        } else {
            return 1;
        }
    }

}
