/*
 * Manages the schedule extension points and the named schedules and holidays they use. It checks
 * whether a time falls inside a schedule, looks up schedule and holiday models, and adds, edits or
 * removes entries, reporting results through a UICallback. Edit calls take the old name as well,
 * so an entry can be renamed in the same call.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.gateway.config.ExtensionPointManager;

import java.util.Date;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public interface ScheduleManager extends ExtensionPointManager<ScheduleExtensionPoint<?>> {
    /**
     * Resource types for schedules and for holidays; the schedule type is also the one that
     * getExtensionPointResourceType returns.
     */
    ResourceType SCHEDULE_RESOURCE_TYPE = new ResourceType("ignition", "schedule");
    ResourceType HOLIDAY_RESOURCE_TYPE = new ResourceType("ignition", "holiday");

    @Override
    default ResourceType getExtensionPointResourceType() {
        return SCHEDULE_RESOURCE_TYPE;
    }

    boolean checkSchedule(String scheduleName, Date date);

    /**
     * The name here is marked nullable, while the Date overload's name parameter carries no
     * annotation.
     */
    boolean checkSchedule(@Nullable String name, long time);

    boolean isScheduleDefined(String scheduleName);

    List<String> getSchedules();

    AbstractScheduleModel getScheduleModel(String scheduleName);

    void removeSchedule(String scheduleName, UICallback cb);

    void addSchedule(AbstractScheduleModel asm, UICallback cb);

    void editSchedule(String oldScheduleName, AbstractScheduleModel asm, UICallback cb);

    @NonNull List<HolidayModel> getHolidays();

    @Nullable HolidayModel getHoliday(String holidayName);

    void removeHoliday(String holidayName, UICallback cb);

    void addHoliday(HolidayModel hm, UICallback cb);

    void editHoliday(String oldHolidayName, HolidayModel hm, UICallback cb);
}
