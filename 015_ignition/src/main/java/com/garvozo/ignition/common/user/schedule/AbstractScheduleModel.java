package com.garvozo.ignition.common.user.schedule;

import com.garvozo.ignition.common.util.Timeline;
import com.palantir.ptoss.cinch.core.DefaultBindableModel;

import java.io.Serializable;
import java.util.Calendar;

import org.jspecify.annotations.NonNull;

/**
 * Base of the schedule models (basic, composite, ...): a named, described schedule that gives the timeline of
 * scheduled time for any day. Changes are published to bound listeners through {@link #update()}.
 */
public abstract class AbstractScheduleModel extends DefaultBindableModel implements Serializable {

    /**
     * Changing this value makes schedules serialized under the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Read directly by subclasses that copy another model's settings.
     */
    String name;
    String description;

    protected AbstractScheduleModel() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        // Published after the assignment, so bound listeners that read getName() already see the
        // new value.
        update();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        // Same order as setName: assign first, then notify.
        update();
    }

    /**
     * @return A string defining the type of schedule, for example, "basic schedule" or "composite schedule".
     */
    public abstract String getType();

    /**
     * @return the scheduled time of the calendar's day, or null if nothing is scheduled that day
     */
    public abstract Timeline getScheduleForDay(@NonNull Calendar cal) throws Exception;

    /**
     * @return true if the schedule is off on holidays
     */
    public abstract boolean isObserveHolidays();

    public abstract void setObserveHolidays(boolean observeHolidays);
}
