/*
 * Holds one named holiday date with a flag for whether it recurs every year. The setters and set
 * store their values, then call the inherited update(), and copy makes a new instance with the
 * same values.
 */
package com.garvozo.ignition.common.user.schedule;

import com.palantir.ptoss.cinch.core.DefaultBindableModel;

import java.util.Date;

public class HolidayModel extends DefaultBindableModel implements Comparable<HolidayModel> {

	private String name;
	private Date date;
	private boolean repeatAnnually;

	public HolidayModel(String name, Date date, boolean repeatAnnually) {
		this.name = name;
		this.date = date;
		this.repeatAnnually = repeatAnnually;
	}

	public void set(HolidayModel that) {
		this.name = that.name;
		this.date = that.date;
		this.repeatAnnually = that.repeatAnnually;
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

    /**
     * Delegates to isRepeatAnnually, so both names read the same field.
     */
    @Deprecated
    public boolean isRepeatAnually() {
        return isRepeatAnnually();
    }

    @Deprecated
    public void setRepeatAnually(boolean repeatAnnually) {
        setRepeatAnnually(repeatAnnually);
    }

	public boolean isRepeatAnnually() {
		return repeatAnnually;
	}

	public void setRepeatAnnually(boolean repeatAnnually) {
		this.repeatAnnually = repeatAnnually;
		update();
	}

	/**
	 * The new instance shares the same Date object as this one.
	 */
	public HolidayModel copy() {
		return new HolidayModel(name, date, repeatAnnually);
	}

	/**
	 * Annual holidays sort before one-time ones, and within each group holidays sort by date,
	 * earliest first.
	 */
	@Override
	public int compareTo(HolidayModel that) {
		if(this.repeatAnnually == that.repeatAnnually) {
			return this.date.compareTo(that.date);
		}
		else if(repeatAnnually) {
			return -1;
		}
		else {
			return 1;
		}
	}
}
