package com.garvozo.ignition.common.user.schedule;

import com.garvozo.ignition.common.util.Timeline;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import org.jspecify.annotations.NonNull;

/**
 * A schedule that picks, per day, a time-of-day timeline string and may skip days or weeks in a
 * repeating on/off cycle counted from startingAt.
 */
public class BasicScheduleModel extends AbstractScheduleModel {
    public static final String BASIC_SCHEDULE = "basic schedule";
    public static final String DEFAULT_TIME = "0:00-24:00";


    /**
     * These fields are package-private and are read directly by set(); any new field must also be
     * copied there.
     */
    boolean observeHolidays;
    boolean allDays = true;
    String allDayTime = DEFAULT_TIME;
    boolean weekDays = false;
    String weekDayTime = DEFAULT_TIME;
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
    ScheduleRepeatStyle repeat = ScheduleRepeatStyle.Off;
    int repeatOn = 1;
    int repeatOff = 1;
    Date startingAt;

    public BasicScheduleModel() {
        super();
    }

    /**
     * Copies every setting from another model and fires a single update at the end, so listeners
     * are notified once rather than once per field.
     */
    public void set(BasicScheduleModel that) {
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

    /**
     * True only when neither "Everyday" nor "Week Days" is chosen, so the individual day
     * checkboxes decide the schedule.
     */
    public boolean isUseDays() {
        return !allDays && !weekDays;
    }
    
    /**
     * Indicates whether the Observe Holidays box is checked.If this parameter is 
     * set to true, and the current day is also a holiday, the current day's 
     * schedule will be treated as being unavailable.
     *
     * @return The observe holidays
     */
    @Override
    public boolean isObserveHolidays() {
        return observeHolidays;
    }

    /**
     * Sets the Observe Holidays setting to the passed in value.This setting determines 
     * if on a holiday, the schedule should be treated as being unavailable.
     *
     * @param observeHolidays The new value of the <code>observeHolidays</code> property
     */
    @Override
    public void setObserveHolidays(boolean observeHolidays) {
        this.observeHolidays = observeHolidays;
        update();
    }

    /**
     * Retrieves the property identifying if the "Everyday" radio button is selected.
     * The default value is [value:true].
     *
     * @return The all days
     */
    public boolean isAllDays() {
        return allDays;
    }

    /**
     * Sets whether the "Everyday" radio button is selected.
     *
     * @param allDays The new value of the <code>allDays</code> property
     */
    public void setAllDays(boolean allDays) {
        this.allDays = allDays;
        update();
    }

    /**
     * Returns the timeline model to use for every day of the week.
     * This is only used if the "Everyday" radio button is selected.
     * By default, this is a string representing 24 hours
     * (from 0:00 to 24:00).
     *
     * @return The all day time
     */
    public String getAllDayTime() {
        return allDayTime;
    }

    /**
     * Sets the timeline to use for every day of the week.
     * This is only used if the "Everyday" radio button is selected.
     *
     * @param allDayTime The new value of the <code>allDayTime</code> property
     */
    public void setAllDayTime(String allDayTime) {
        this.allDayTime = allDayTime;
        update();
    }

    /**
     * Indicates whether the "Week Days" radio button is selected.
     * Only used if the "Everyday" radio button is not selected.
     *
     * @return The week days
     */
    public boolean isWeekDays() {
        return weekDays;
    }

    /**
     * Sets whether the "Week Days" radio button is selected.
     *
     * @param weekDays The new value of the <code>weekDays</code> property
     */
    public void setWeekDays(boolean weekDays) {
        this.weekDays = weekDays;
        update();
    }

    /**
     * Returns the timeline model to use on any week day.
     * This is only used if the "Week Days" radio button is selected.
     * By default, this is a string representing 24 hours
     * (from 0:00 to 24:00).
     *
     * @return The week day time
     */
    public String getWeekDayTime() {
        return weekDayTime;
    }

    /**
     * Sets the timeline to use on any week day.
     * This is only used if the "Week Days" radio button is selected.
     *
     * @param weekDayTime The new value of the <code>weekDayTime</code> property
     */
    public void setWeekDayTime(String weekDayTime) {
        this.weekDayTime = weekDayTime;
        update();
    }

    /**
     * Returns whether the "Monday" checkbox is checked.
     *
     * @return The monday
     */
    public boolean isMonday() {
        return monday;
    }

    /**
     * Sets whether the "Monday" checkbox is checked.
     *
     * @param monday The new value of the <code>monday</code> property
     */
    public void setMonday(boolean monday) {
        this.monday = monday;
        update();
    }

    /**
     * Returns whether the "Tuesday" checkbox is checked.
     *
     * @return The tuesday
     */
    public boolean isTuesday() {
        return tuesday;
    }

    /**
     * Sets whether the "Tuesday" checkbox is checked.
     *
     * @param tuesday The new value of the <code>tuesday</code> property
     */
    public void setTuesday(boolean tuesday) {
        this.tuesday = tuesday;
        update();
    }

    /**
     * Returns whether the "Wednesday" checkbox is checked.
     *
     * @return The wednesday
     */
    public boolean isWednesday() {
        return wednesday;
    }

    /**
     * Sets whether the "Wednesday" checkbox is checked.
     *
     * @param wednesday The new value of the <code>wednesday</code> property
     */
    public void setWednesday(boolean wednesday) {
        this.wednesday = wednesday;
        update();
    }

    /**
     * Returns whether the "Thursday" checkbox is checked.
     *
     * @return The thursday
     */
    public boolean isThursday() {
        return thursday;
    }

    /**
     * Sets whether the "Thursday" checkbox is checked.
     *
     * @param thursday The new value of the <code>thursday</code> property
     */
    public void setThursday(boolean thursday) {
        this.thursday = thursday;
        update();
    }

    /**
     * Returns whether the "Friday" checkbox is checked.
     *
     * @return The friday
     */
    public boolean isFriday() {
        return friday;
    }

    /**
     * Sets whether the "Friday" checkbox is checked.
     *
     * @param friday The new value of the <code>friday</code> property
     */
    public void setFriday(boolean friday) {
        this.friday = friday;
        update();
    }

    /**
     * Returns whether the "Saturday" checkbox is checked.
     *
     * @return The saturday
     */
    public boolean isSaturday() {
        return saturday;
    }

    /**
     * Sets whether the "Saturday" checkbox is checked.
     *
     * @param saturday The new value of the <code>saturday</code> property
     */
    public void setSaturday(boolean saturday) {
        this.saturday = saturday;
        update();
    }

    /**
     * Returns whether the "Sunday" checkbox is checked.
     *
     * @return The sunday
     */
    public boolean isSunday() {
        return sunday;
    }

    /**
     * Sets whether the "Sunday" checkbox is checked.
     *
     * @param sunday The new value of the <code>sunday</code> property
     */
    public void setSunday(boolean sunday) {
        this.sunday = sunday;
        update();
    }

    /**
     * Returns the timeline model to use on any Mondays.
     * By default, this is a string representing 24 hours
     * (from 0:00 to 24:00).
     *
     * @return The monday time
     */
    public String getMondayTime() {
        return mondayTime;
    }

    /**
     * Sets the timeline to use on any Mondays.
     *
     * @param mondayTime The new value of the <code>mondayTime</code> property
     */
    public void setMondayTime(String mondayTime) {
        this.mondayTime = mondayTime;
        update();
    }

    /**
     * Returns the timeline model to use on any Tuesdays.
     * By default, this is a string representing 24 hours
     * (from 0:00 to 24:00).
     *
     * @return The tuesday time
     */
    public String getTuesdayTime() {
        return tuesdayTime;
    }

    /**
     * Sets the timeline to use on any Tuesdays.
     *
     * @param tuesdayTime The new value of the <code>tuesdayTime</code> property
     */
    public void setTuesdayTime(String tuesdayTime) {
        this.tuesdayTime = tuesdayTime;
        update();
    }

    /**
     * Returns the timeline model to use on any Wednesdays.
     * By default, this is a string representing 24 hours
     * (from 0:00 to 24:00).
     *
     * @return The wednesday time
     */
    public String getWednesdayTime() {
        return wednesdayTime;
    }

    /**
     * Sets the timeline to use on any Wednesdays.
     *
     * @param wednesdayTime The new value of the <code>wednesdayTime</code> property
     */
    public void setWednesdayTime(String wednesdayTime) {
        this.wednesdayTime = wednesdayTime;
        update();
    }

    /**
     * Returns the timeline model to use on any Thursdays.
     * By default, this is a string representing 24 hours
     * (from 0:00 to 24:00).
     *
     * @return The thursday time
     */
    public String getThursdayTime() {
        return thursdayTime;
    }

    /**
     * Sets the timeline to use on any Thursdays.
     *
     * @param thursdayTime The new value of the <code>thursdayTime</code> property
     */
    public void setThursdayTime(String thursdayTime) {
        this.thursdayTime = thursdayTime;
        update();
    }

    /**
     * Returns the timeline model to use on any Fridays.
     * By default, this is a string representing 24 hours
     * (from 0:00 to 24:00).
     *
     * @return The friday time
     */
    public String getFridayTime() {
        return fridayTime;
    }

    /**
     * Sets the timeline to use on any Fridays.
     *
     * @param fridayTime The new value of the <code>fridayTime</code> property
     */
    public void setFridayTime(String fridayTime) {
        this.fridayTime = fridayTime;
        update();
    }

    /**
     * Returns the timeline model to use on any Saturdays.
     * By default, this is a string representing 24 hours
     * (from 0:00 to 24:00).
     *
     * @return The saturday time
     */
    public String getSaturdayTime() {
        return saturdayTime;
    }

    /**
     * Sets the timeline to use on any Saturdays.
     *
     * @param saturdayTime The new value of the <code>saturdayTime</code> property
     */
    public void setSaturdayTime(String saturdayTime) {
        this.saturdayTime = saturdayTime;
        update();
    }

    /**
     * Returns the timeline model to use on any Sundays.
     * By default, this is a string representing 24 hours
     * (from 0:00 to 24:00).
     *
     * @return The sunday time
     */
    public String getSundayTime() {
        return sundayTime;
    }

    /**
     * Sets the timeline to use on any Sundays.
     *
     * @param sundayTime The new value of the <code>sundayTime</code> property
     */
    public void setSundayTime(String sundayTime) {
        this.sundayTime = sundayTime;
        update();
    }


    /**
     * A null repeat style counts as not repeating, the same as Off.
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

    /**
     * @return A string defining the type of schedule, for example, "basic schedule" or "annual schedule".
     */
    @Override
    public String getType() {
        return BASIC_SCHEDULE;
    }

    /**
     * Returns the parsed timeline for the calendar's day, or null when the day is off in the
     * repeat cycle, not selected, or the repeat has no start date.
     */
    @Override
    public Timeline getScheduleForDay(@NonNull Calendar cal) throws Exception {
        // TODO edge cases to clear up:
        //    what to do if startingAt is in the future
        //    what to do if "repeat" is set, but startingAt is null
        Date startingAtDate = getStartingAt();
        // repeatOn and repeatOff are used as the on and off lengths of the cycle, in weeks or days
        // depending on the repeat style.
        int skipOn = getRepeatOn();
        int skipOff = getRepeatOff();

        if (getRepeat() == ScheduleRepeatStyle.Weekly) {
            // Without a start date the weekly cycle cannot be placed, so every day is treated as
            // having no schedule.
            if (startingAtDate == null ) return null;

            // Both dates are truncated to midnight in the system zone so the day count ignores
            // time of day.
            ZonedDateTime startingAt = startingAtDate.toInstant().atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS);
            ZonedDateTime cmp = cal.toInstant().atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS);

            // so what offset do we use here?
            int days = (int) ChronoUnit.DAYS.between(startingAt, cmp);
            // Floor division keeps days before the start in the right week: days -1 gives weeks
            // -1, not 0.
            int weeks = (int) Math.floor(days / 7.0);

            int value;
            // If repeatOn and repeatOff add up to zero, the modulo below throws
            // ArithmeticException.
            int total = skipOn + skipOff;

            if (weeks >= 0) {
                value = weeks % total;
            } else {
                // Maps negative counts into 0..total-1 so the cycle runs backwards from the start.
                // With on 2, off 1 (total 3): weeks -1 gives 2 + 0 = 2 (off), weeks -2 gives 2 +
                // (-1) = 1 (on), weeks -3 gives 2 + (-2) = 0 (on).
                value = (total - 1) + ((weeks+1) % total);
            }

            // Positions 0..repeatOn-1 of each cycle are on; the rest return null. With on 2, off
            // 1, weeks 0, 1 are on and week 2 is off.
            if (value >= skipOn) {
                return null;
            }
        } else if (getRepeat() == ScheduleRepeatStyle.Daily) {
            // Daily repeat follows the same rules as weekly, counting single days in place of
            // weeks.
            if (startingAtDate == null ) return null;

            ZonedDateTime startingAt = startingAtDate.toInstant().atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS);
            ZonedDateTime cmp = cal.toInstant().atZone(ZoneId.systemDefault()).truncatedTo(ChronoUnit.DAYS);

             // so what offset do we use here?
            int days = (int) ChronoUnit.DAYS.between(startingAt, cmp);

            int value;
            int total = skipOn + skipOff;
            if (days >= 0) {
                value = days % total;
            } else {
                // Same wrap as the weekly case. With on 1, off 2 (total 3), day -1 gives 2 + 0 =
                // 2, which is off.
                value = (total - 1) + ((days+1) % total);
            }

            if (value >= skipOn) {
                return null;

            }
        }

        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        String schedule = null;

        // "Everyday" wins over "Week Days", and both win over the single-day checkboxes.
        if (isAllDays()) {
            schedule = getAllDayTime();
        } else if (isWeekDays()) {
            if (dayOfWeek >= 2 && dayOfWeek <= 6) schedule = getWeekDayTime();
        } else {
            switch (dayOfWeek) {
                case Calendar.SUNDAY:
                    if (isSunday()) schedule = getSundayTime();
                    break;
                case Calendar.MONDAY:
                    if (isMonday()) schedule = getMondayTime();
                    break;
                case Calendar.TUESDAY:
                    if (isTuesday()) schedule = getTuesdayTime();
                    break;
                case Calendar.WEDNESDAY:
                    if (isWednesday()) schedule = getWednesdayTime();
                    break;
                case Calendar.THURSDAY:
                    if (isThursday()) schedule = getThursdayTime();
                    break;
                case Calendar.FRIDAY:
                    if (isFriday()) schedule = getFridayTime();
                    break;
                case Calendar.SATURDAY:
                    if (isSaturday()) schedule = getSaturdayTime();
                    break;
                default:
                    // Calendar only returns values 1 to 7, so this line is not reached.
                    throw new IllegalArgumentException();
            }
        }

        // A null timeline string, or an unchecked day, means no schedule for that day.
        if (schedule != null) {
            Timeline.TimelineParser parser = Timeline.createParser(Timeline.TimelineStyle.TimeOfDay);
            return parser.parse(schedule);
        }

        return null;
    }
}
