/*
 * Describes which hours of a given day a schedule covers, using one of three settings: one range
 * for every day, one range for Monday to Friday, or a range for each selected weekday. This can be
 * limited to a repeating on/off cycle of days or weeks, counted from a start date.
 * getScheduleForDay first applies the cycle, then picks the day's range string and parses it into
 * a Timeline with the time-of-day parser. Every setter stores its value and then calls the
 * inherited update(), and set copies a whole other model with a single update() at the end.
 */
package com.garvozo.ignition.common.user.schedule;

import com.garvozo.ignition.common.util.Timeline;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateMidnight;
import org.joda.time.Days;

public class BasicScheduleModel extends AbstractScheduleModel {

	public static final String BASIC_SCHEDULE = "basic schedule";
	/**
	 * Range covering the whole day. Each time field starts with it, so turning on a day without
	 * setting its time gives the full day.
	 */
	public static final String DEFAULT_TIME = "0:00-24:00";
	
	boolean observeHolidays;
	/**
	 * True by default, so a fresh model covers every day until this is cleared.
	 */
	boolean allDays = true;
	String allDayTime = DEFAULT_TIME;
	boolean weekDays = false;
	String weekDayTime = DEFAULT_TIME;
	boolean monday, tuesday, wednesday, thursday, friday, saturday, sunday;
	String mondayTime = DEFAULT_TIME;
	String tuesdayTime = DEFAULT_TIME;
	String wednesdayTime = DEFAULT_TIME;
	String thursdayTime = DEFAULT_TIME;
	String fridayTime = DEFAULT_TIME;
	String saturdayTime = DEFAULT_TIME;
	String sundayTime = DEFAULT_TIME;
	ScheduleRepeatStyle repeat = ScheduleRepeatStyle.Off;
	/**
	 * Both cycle lengths start at 1, so switching repeat on without setting them alternates one
	 * active unit with one inactive unit.
	 */
	int repeatOn = 1;
	int repeatOff = 1;
	Date startingAt;

	public BasicScheduleModel() {
	}

	/**
	 * Copies every field, including the inherited name and description, then calls update() once
	 * instead of once per field.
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
	 * True exactly when getScheduleForDay falls through to the per-day switch, since all days and
	 * week days are checked first.
	 */
	public boolean isUseDays() {
		return !allDays && !weekDays;
	}

	@Override
	public boolean isObserveHolidays() {
		return observeHolidays;
	}

	@Override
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
	 * A null repeat counts as not repeating, the same as Off.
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

    @Override
    public String getType() {
        return BASIC_SCHEDULE;
    }

    @Override
    public Timeline getScheduleForDay(Calendar cal) throws Exception {
        Date startingAtDate = getStartingAt();
        int skipOn = getRepeatOn();
        int skipOff = getRepeatOff();

        // The cycle checks run only for Weekly and Daily. Any other value, including Off or null,
        // goes straight to picking the day's range. Both repeating styles return null when no
        // start date is set.
        if(getRepeat() == ScheduleRepeatStyle.Weekly) {
            if(startingAtDate == null)
                return null;
            
            // Whole days from the start date's midnight to the requested day's midnight; the count
            // is negative when the requested day comes before the start.
            int days = Days.daysBetween(new DateMidnight(startingAtDate), new DateMidnight(cal)).getDays();

            //get the number of weeks since the repeating cycle starts
            int weeks = (int)Math.floor(days / 7.0d);

            //Mod to get the number of weeks within the currently repeat cycle
            int value = 0;
            // Weeks are counted with floor, so days -1 to -7 give week -1, not 0. With repeatOn 2
            // and repeatOff 1 the total is 3. Week 4 gives 4 % 3 = 1, which is below 2, so the day
            // is active. Week 5 gives 2 and returns null. The total must be above zero, because a
            // zero total makes the modulo throw ArithmeticException.
            int total = skipOn + skipOff;
            if(weeks >= 0) {
                value = weeks % total;
            }
            else {
                //java mod is funny - add total to negative input
                value = (total - 1) + ((weeks + 1) % total);
            }

            //If mod is within the active weeks, proceed.  Otherwise we are done, because this schedule doesn't run.
            if(value < skipOn) {
                //do nothing
            }
            else {
                return null;
            }
        }
        else if(getRepeat() == ScheduleRepeatStyle.Daily) {
            if(startingAtDate == null)
                return null;
            
            int days = Days.daysBetween(new DateMidnight(startingAtDate), new DateMidnight(cal)).getDays();

            int value = 0;
            int total = skipOn + skipOff;
            // The else branch maps negative day counts into the range 0 to total-1. With a total
            // of 3, days -1 gives 2 + 0 = 2 and days -3 gives 2 + (-2) = 0. These match a true
            // modulo, so the cycle extends backwards before the start date.
            if(days >= 0) {
                value = days % total;
            }
            else {
                //java mod is funny - add total to negative input
                value = (total - 1) + ((days + 1) % total);
            }

            //If mod is within the active days, proceed.  Otherwise we are done, because this schedule doesn't run.
            if(value < skipOn) {
                //do nothing
            }
            else {
                return null;
            }
        }

        // Calendar numbers Sunday as 1 through Saturday as 7, with Monday to Friday contiguous as
        // 2 to 6, which the week-days range test relies on.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        String schedule = null;

        // All days wins over week days, which wins over the per-day flags. A week-days model
        // leaves Saturday and Sunday with no range.
        if(isAllDays()) {
            schedule = getAllDayTime();
        }
        else if(isWeekDays()) {
            if(dayOfWeek >= Calendar.MONDAY && dayOfWeek <= Calendar.FRIDAY)
                schedule = getWeekDayTime();
        }
        else {
            switch(dayOfWeek) {
                case Calendar.SUNDAY:
                    if(isSunday())
                        schedule = getSundayTime();
                    break;
                case Calendar.MONDAY:
                    if(isMonday())
                        schedule = getMondayTime();
                    break;
                case Calendar.TUESDAY:
                    if(isTuesday())
                        schedule = getTuesdayTime();
                    break;
                case Calendar.WEDNESDAY:
                    if(isWednesday())
                        schedule = getWednesdayTime();
                    break;
                case Calendar.THURSDAY:
                    if(isThursday())
                        schedule = getThursdayTime();
                    break;
                case Calendar.FRIDAY:
                    if(isFriday())
                        schedule = getFridayTime();
                    break;
                case Calendar.SATURDAY:
                    if(isSaturday())
                        schedule = getSaturdayTime();
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        // A null range returns null rather than an empty Timeline. This happens for an unselected
        // day or for a week-days model on a weekend.
        if(schedule != null) {
            Timeline.TimelineParser parser = Timeline.createParser(Timeline.TimelineStyle.TimeOfDay);
            return parser.parse(schedule);
        }
        else
            return null;
    }

}
