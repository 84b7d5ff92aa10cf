/*
 * Builds a BasicScheduleModel by fluent chaining. One model is created with the builder, and each
 * setter forwards its value to the matching model setter and returns this builder. build hands
 * back that same model. Any value that is never set keeps the model's default, so a bare build
 * gives a model that covers every day from 0:00 to 24:00 with repeating off.
 */
package com.garvozo.ignition.common.user.schedule;

import java.util.Date;

public class BasicScheduleModelBuilder {

	/**
	 * Created once per builder, and every setter writes straight into it. The order of setter
	 * calls only matters when the same field is set twice, in which case the last call wins.
	 */
	private BasicScheduleModel model = new BasicScheduleModel();
	
	public BasicScheduleModelBuilder setName(String name) {
		model.setName(name);
		return this;
	}

	public BasicScheduleModelBuilder setDescription(String description) {
		model.setDescription(description);
		return this;
	}

	public BasicScheduleModelBuilder setObserveHolidays(boolean observeHolidays) {
		model.setObserveHolidays(observeHolidays);
		return this;
	}

	/**
	 * All days takes precedence over week days and over the per-day flags when the model picks a
	 * day's hours. Setting week days or single days has no effect until this is set false.
	 */
	public BasicScheduleModelBuilder setAllDays(boolean allDays) {
		model.setAllDays(allDays);
		return this;
	}

	public BasicScheduleModelBuilder setAllDayTime(String allDayTime) {
		model.setAllDayTime(allDayTime);
		return this;
	}

	public BasicScheduleModelBuilder setWeekDays(boolean weekDays) {
		model.setWeekDays(weekDays);
		return this;
	}

	public BasicScheduleModelBuilder setWeekDayTime(String weekDayTime) {
		model.setWeekDayTime(weekDayTime);
		return this;
	}

	public BasicScheduleModelBuilder setMonday(boolean monday) {
		model.setMonday(monday);
		return this;
	}

	public BasicScheduleModelBuilder setTuesday(boolean tuesday) {
		model.setTuesday(tuesday);
		return this;
	}

	public BasicScheduleModelBuilder setWednesday(boolean wednesday) {
		model.setWednesday(wednesday);
		return this;
	}

	public BasicScheduleModelBuilder setThursday(boolean thursday) {
		model.setThursday(thursday);
		return this;
	}

	public BasicScheduleModelBuilder setFriday(boolean friday) {
		model.setFriday(friday);
		return this;
	}

	public BasicScheduleModelBuilder setSaturday(boolean saturday) {
		model.setSaturday(saturday);
		return this;
	}

	public BasicScheduleModelBuilder setSunday(boolean sunday) {
		model.setSunday(sunday);
		return this;
	}

	public BasicScheduleModelBuilder setMondayTime(String mondayTime) {
		model.setMondayTime(mondayTime);
		return this;
	}

	public BasicScheduleModelBuilder setTuesdayTime(String tuesdayTime) {
		model.setTuesdayTime(tuesdayTime);
		return this;
	}

	public BasicScheduleModelBuilder setWednesdayTime(String wednesdayTime) {
		model.setWednesdayTime(wednesdayTime);
		return this;
	}

	public BasicScheduleModelBuilder setThursdayTime(String thursdayTime) {
		model.setThursdayTime(thursdayTime);
		return this;
	}

	public BasicScheduleModelBuilder setFridayTime(String fridayTime) {
		model.setFridayTime(fridayTime);
		return this;
	}
	
	public BasicScheduleModelBuilder setSaturdayTime(String saturdayTime) {
		model.setSaturdayTime(saturdayTime);
		return this;
	}
	
	public BasicScheduleModelBuilder setSundayTime(String sundayTime) {
		model.setSundayTime(sundayTime);
		return this;
	}
	
	/**
	 * Only Weekly and Daily make the model apply the on/off cycle; any other value leaves every
	 * matching day active.
	 */
	public BasicScheduleModelBuilder setRepeat(ScheduleRepeatStyle repeat) {
		model.setRepeat(repeat);
		return this;
	}
	
	/**
	 * Length of the active part of a daily or weekly cycle, counted in days or weeks. When a
	 * repeating style is used, this plus setRepeatOff must be above zero.
	 */
	public BasicScheduleModelBuilder setRepeatOn(int repeatOn) {
		model.setRepeatOn(repeatOn);
		return this;
	}
	
	public BasicScheduleModelBuilder setRepeatOff(int repeatOff) {
		model.setRepeatOff(repeatOff);
		return this;
	}
	
	/**
	 * The anchor of the repeating cycle; with Weekly or Daily and no start date, the model returns
	 * null for every day.
	 */
	public BasicScheduleModelBuilder setStartingAt(Date startingAt) {
		model.setStartingAt(startingAt);
		return this;
	}

	/**
	 * Returns the builder's own model rather than a copy, so further setter calls on this builder
	 * keep changing the model already returned.
	 */
	public BasicScheduleModel build() {
		return this.model;
	}
}
