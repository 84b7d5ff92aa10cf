package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Named schedules and holidays, managed as an extension point. Add, edit and remove report results
 * through the UICallback.
 */
public interface ScheduleManager extends ExtensionPointManager {

    /**
     * Checks to see if a schedule is enabled for the current time.
     *
     * @param schedule the schedule name
     * @param time     the current time
     * @return true if the schedule is active, false otherwise
     */
    boolean checkSchedule(String schedule, Date time);

    /**
     * Checks to see if a schedule is enabled for the current time.
     *
     * @param schedule the schedule name
     * @param time     the current time
     * @return true if the schedule is active, false otherwise
     */
    boolean checkSchedule(@Nullable String schedule, long time);

    /**
     * True if a schedule with this exact name exists.
     */
    boolean isScheduleDefined(String scheduleName);


    List<String> getSchedules();

    /**
     * Model for the named schedule.
     */
    AbstractScheduleModel getScheduleModel(String scheduleName);

    void removeSchedule(String scheduleName, UICallback callback);

    void addSchedule(AbstractScheduleModel model, UICallback callback);

    /**
     * oldName identifies the schedule to replace; the model may carry a new name, so this also
     * renames.
     */
    void editSchedule(String oldName, AbstractScheduleModel model, UICallback callback);

    /**
     * Return all scheduling holidays that are currently available.
     *
     * @return a list of holidays
     */
    @Nonnull
    List<HolidayModel> getHolidays();

    /**
     * Locate a particular holiday, by name.
     *
     * @param name the name
     * @return the desired holiday, or null
     */
    @Nullable
    HolidayModel getHoliday(String name);

    /**
     * Holiday changes report through the callback like schedule changes.
     */
    void removeHoliday(String holidayName, UICallback callback);

    void addHoliday(HolidayModel holiday, UICallback callback);

    /**
     * oldName finds the holiday to replace, so the holiday's name may change.
     */
    void editHoliday(String oldName, HolidayModel holiday, UICallback callback);
}
