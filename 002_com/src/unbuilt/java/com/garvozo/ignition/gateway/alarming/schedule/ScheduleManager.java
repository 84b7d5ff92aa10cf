package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.common.user.schedule.UserScheduleModel;

import java.util.Date;
import java.util.List;

/**
 * A service for managing schedules and holidays within a single context.
 */
public interface ScheduleManager {

    
    /**
     * Evaluate an HOUR time schedule with the local system tick.
     * @return true if the system tick matches within a scheduled hour block, or
     *         if the schedule is not defined
     */
    public boolean checkSchedule(String name, Date timestamp);
    
    
    /**
     * Evaluate an HOUR time schedule with the local system tick.
     * @return true if the system tick matches within a scheduled hour block, or
     *         if the schedule is not defined
     */
    public boolean checkSchedule(String name, long timestamp);
    
    
    /**
     * Schedules may not exist if they have been deleted, or if the name specified
     * is wrong.
     * 
     * @param name  name of the schedule to query
     * @return true if this schedule exists
     */
    public boolean isScheduleDefined(String name);
    
    
    /**
     * Get the names of all HOUR time schedules.
     */
    public List<String> getSchedules();

    
    /**
     * Get the HOUR time schedule for the specified name. If it does not exist, return null.
     */
    public UserScheduleModel getScheduleModel(String name);
   
    
    /**
     * Remove the HOUR time schedule with the specified name.
     * @throws RuntimeException if no schedule of this name exists
     */
    public void removeSchedule(String name, UICallback callback);
    
    
    /**
     * Add a new HOUR time schedule.
     * @throws RuntimeException if a schedule of this name already exists
     */
    public void addSchedule(UserScheduleModel model, UICallback callback);
    
    
    /**
     * Modify an existing HOUR time schedule.
     * @throws RuntimeException if the named schedule does not exist
     */
    public void editSchedule(String oldName, UserScheduleModel newSchedule,
                             UICallback callback);
    
    
    /**
     * Get the defined holidays.
     */
    public List<HolidayModel> getHolidays();

    
    /**
     * Remove an existing holiday entry.
     */
    public void removeHoliday(String name, UICallback callback);
    
    
    /**
     * Add a new holiday entry.
     */
    public void addHoliday(HolidayModel model, UICallback callback);
    
    
    /**
     * Update an existing holiday entry.
     */
    public void editHoliday(String name, HolidayModel newHoliday, UICallback callback);
    
}
