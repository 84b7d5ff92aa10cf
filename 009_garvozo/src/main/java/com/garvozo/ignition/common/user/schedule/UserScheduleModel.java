/*
 * Holds one user schedule as a bindable model. It stores a name, a description, a holiday flag,
 * day selection with a time-range string for each choice, and repeat settings. Each setter, and
 * set, writes its field and then calls update(), which is inherited from DefaultBindableModel.
 * Days are chosen in one of three modes: allDays, weekDays, or the seven per-day flags. isUseDays
 * reports the third mode only when neither of the first two is set. Equality and hash code depend
 * on the name alone, so two schedules with the same name match in sets and maps even if their days
 * differ.
 */
package com.garvozo.ignition.common.user.schedule;

import com.google.common.base.Objects;
import com.palantir.ptoss.cinch.core.DefaultBindableModel;

import java.util.Date;

public class UserScheduleModel extends DefaultBindableModel {

    /**
     * Default for every time-range field, covering the whole day. The value is kept as text, and
     * nothing in this class parses or checks its format.
     */
    public static final String DEFAULT_TIME = "0:00-24:00";

    String name;
    String description;
    boolean observeHolidays;
    /**
     * A new model starts in all-days mode, so allDayTime is the active range until allDays is
     * cleared; weekDays starts off.
     */
    boolean allDays = true;
    String allDayTime = DEFAULT_TIME;
    boolean weekDays = false;
    String weekDayTime = DEFAULT_TIME;
    /**
     * The per-day flags all default to false. They only define the schedule's days when isUseDays
     * is true.
     */
    boolean monday;
    boolean tuesday;
    boolean wednesday;
    boolean thursday;
    boolean friday;
    boolean saturday;
    boolean sunday;
    String mondayTime = DEFAULT_TIME;
    String tuesdayTime = DEFAULT_TIME;
    String wednesdayTime = DEFAULT_TIME;
    String thursdayTime = DEFAULT_TIME;
    String fridayTime = DEFAULT_TIME;
    String saturdayTime = DEFAULT_TIME;
    String sundayTime = DEFAULT_TIME;

    /**
     * Repeat starts as Off, and repeatOn and repeatOff start at 1. Their setters accept any int,
     * including zero or negatives. startingAt starts null.
     */
    ScheduleRepeatStyle repeat = ScheduleRepeatStyle.Off;
    int repeatOn = 1;
    int repeatOff = 1;
    Date startingAt;


    /**
     * Copies every field from that, then calls update() once at the end rather than once per
     * field. The Date reference is assigned, not cloned, so both models hold the same Date object.
     * A null argument throws NullPointerException.
     */
    public void set(UserScheduleModel that) {
        this.name = that.name;
        this.description = that.description;
        this.observeHolidays = that.observeHolidays;
        this.allDays = that.allDays;
        this.allDayTime = that.allDayTime;
        this.weekDays = that.weekDays;
        this.weekDayTime = that.weekDayTime;
        this.monday = that.monday;
        this.mondayTime = that.mondayTime;
        this.tuesday = that.tuesday;
        this.tuesdayTime = that.tuesdayTime;
        this.wednesday = that.wednesday;
        this.wednesdayTime = that.wednesdayTime;
        this.thursday = that.thursday;
        this.thursdayTime = that.thursdayTime;
        this.friday = that.friday;
        this.fridayTime = that.fridayTime;
        this.saturday = that.saturday;
        this.saturdayTime = that.saturdayTime;
        this.sunday = that.sunday;
        this.sundayTime = that.sundayTime;
        this.repeat = that.repeat;
        this.repeatOn = that.repeatOn;
        this.repeatOff = that.repeatOff;
        this.startingAt = that.startingAt;
        update();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof UserScheduleModel) {
            return Objects.equal(name, ((UserScheduleModel) obj).getName());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the name alone; a null name hashes to 0.
        return name == null ? 0 : name.hashCode();
    }

    /**
     * True only when both allDays and weekDays are false. For example, allDays=false and
     * weekDays=true gives !(false||true) = false.
     */
    public boolean isUseDays() {
        return !(allDays || weekDays);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        update();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        update();
    }

    public boolean isObserveHolidays() {
        return observeHolidays;
    }

    public void setObserveHolidays(boolean observeHolidays) {
        this.observeHolidays = observeHolidays;
        update();
    }

    public boolean isAllDays() {
        return allDays;
    }

    public void setAllDays(boolean allDays) {
        this.allDays = allDays;
        update();
    }

    public String getAllDayTime() {
        return allDayTime;
    }

    public void setAllDayTime(String allDayTime) {
        this.allDayTime = allDayTime;
        update();
    }

    public boolean isWeekDays() {
        return weekDays;
    }

    public void setWeekDays(boolean weekDays) {
        this.weekDays = weekDays;
        update();
    }

    public String getWeekDayTime() {
        return weekDayTime;
    }

    public void setWeekDayTime(String weekDayTime) {
        this.weekDayTime = weekDayTime;
        update();
    }

    public boolean isMonday() {
        return monday;
    }

    public void setMonday(boolean monday) {
        this.monday = monday;
        update();
    }

    public boolean isTuesday() {
        return tuesday;
    }

    public void setTuesday(boolean tuesday) {
        this.tuesday = tuesday;
        update();
    }

    public boolean isWednesday() {
        return wednesday;
    }

    public void setWednesday(boolean wednesday) {
        this.wednesday = wednesday;
        update();
    }

    public boolean isThursday() {
        return thursday;
    }

    public void setThursday(boolean thursday) {
        this.thursday = thursday;
        update();
    }

    public boolean isFriday() {
        return friday;
    }

    public void setFriday(boolean friday) {
        this.friday = friday;
        update();
    }

    public boolean isSaturday() {
        return saturday;
    }

    public void setSaturday(boolean saturday) {
        this.saturday = saturday;
        update();
    }

    public boolean isSunday() {
        return sunday;
    }

    public void setSunday(boolean sunday) {
        this.sunday = sunday;
        update();
    }

    public String getMondayTime() {
        return mondayTime;
    }

    public void setMondayTime(String mondayTime) {
        this.mondayTime = mondayTime;
        update();
    }

    public String getTuesdayTime() {
        return tuesdayTime;
    }

    public void setTuesdayTime(String tuesdayTime) {
        this.tuesdayTime = tuesdayTime;
        update();
    }

    public String getWednesdayTime() {
        return wednesdayTime;
    }

    public void setWednesdayTime(String wednesdayTime) {
        this.wednesdayTime = wednesdayTime;
        update();
    }

    public String getThursdayTime() {
        return thursdayTime;
    }

    public void setThursdayTime(String thursdayTime) {
        this.thursdayTime = thursdayTime;
        update();
    }

    public String getFridayTime() {
        return fridayTime;
    }

    public void setFridayTime(String fridayTime) {
        this.fridayTime = fridayTime;
        update();
    }

    public String getSaturdayTime() {
        return saturdayTime;
    }

    public void setSaturdayTime(String saturdayTime) {
        this.saturdayTime = saturdayTime;
        update();
    }

    public String getSundayTime() {
        return sundayTime;
    }

    public void setSundayTime(String sundayTime) {
        this.sundayTime = sundayTime;
        update();
    }

    /**
     * A null repeat is treated the same as Off, so only Weekly and Daily count as repeating.
     */
    public boolean isRepeating() {
        return repeat != null && repeat != ScheduleRepeatStyle.Off;
    }

    public ScheduleRepeatStyle getRepeat() {
        return repeat;
    }

    public void setRepeat(ScheduleRepeatStyle repeat) {
        this.repeat = repeat;
        update();
    }

    public int getRepeatOn() {
        return repeatOn;
    }

    public void setRepeatOn(int repeatOn) {
        this.repeatOn = repeatOn;
        update();
    }

    public int getRepeatOff() {
        return repeatOff;
    }

    public void setRepeatOff(int repeatOff) {
        this.repeatOff = repeatOff;
        update();
    }

    public Date getStartingAt() {
        return startingAt;
    }

    public void setStartingAt(Date startingAt) {
        this.startingAt = startingAt;
        update();
    }
}
