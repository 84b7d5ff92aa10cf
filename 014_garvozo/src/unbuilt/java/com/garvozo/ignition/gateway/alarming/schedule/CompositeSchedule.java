/*
 * Treats a group of schedules as one: a time falls inside the composite when any member schedule,
 * found by profile id, contains it. Members are rebuilt from persistence through their type's
 * extension point on every evaluation. Ids already in parentIds are skipped, so a composite that
 * lists one of its ancestors does not evaluate that ancestor again.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.gateway.alarming.schedule.ScheduleManagerImpl.Holiday;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fenmevik.dataset.SQuery;

public class CompositeSchedule implements Schedule {

    /**
     * Ids of the enclosing schedules on the current nesting path; a copy is handed to each child.
     */
    Set<Long> parentIds;
    List<Long> scheduleIds;

    GatewayContext context;

    @Deprecated
    private List<Schedule> schedules;

    public CompositeSchedule(Set<Long> parentIds, List<Long> scheduleIds, GatewayContext context) {
        this.parentIds = parentIds;
        this.scheduleIds = scheduleIds;
        this.context = context;
    }

    @Override
    @Deprecated
    public boolean contains(long date) {
        if (schedules != null && !schedules.isEmpty()) {
            for (Schedule s : schedules) {
                if (s.contains(date))
                    return true;
            }
            return false;
        }
        // If there are none, that is equivalent to "never happens"
        return false;
    }

    @Override
    public boolean contains(long date, List<Holiday> holidays) {

        // A missing context or an empty id list means the composite is never active.
        if (context == null || scheduleIds == null || scheduleIds.isEmpty()) {
            return false;
        }

        // Members are checked in list order, and the loop stops at the first active one; ids with
        // no stored profile are skipped.
        for (Long scheduleID : scheduleIds) {

            SQuery<ScheduleProfileRecord> query = new SQuery<ScheduleProfileRecord>(ScheduleProfileRecord.META)
                    .eq(ScheduleProfileRecord.ID, scheduleID);

            List<ScheduleProfileRecord> results = context.getPersistenceInterface().query(query);

            if (results == null || results.isEmpty()) {
                continue;
            }

            ScheduleProfileRecord scheduleProfileRecord = results.get(0);

            // Skipping ancestors keeps composites that reference each other from recursing without
            // end.
            if (scheduleProfileRecord == null || parentIds.contains(scheduleProfileRecord.getId())) {
                continue;
            }

            ScheduleType scheduleType = (ScheduleType) context.getScheduleManager().getExtensionPoint(scheduleProfileRecord.getType());
            // A fresh copy of parentIds is passed, so nothing the child adds reaches this
            // composite's set or a sibling's.
            Schedule schedule = scheduleType.createNewSchedule(new HashSet<Long>(parentIds), scheduleProfileRecord, holidays, context);

            // A null from createNewSchedule, as the basic type returns for a profile without
            // settings, counts as inactive.
            if (schedule != null && schedule.contains(date, holidays)) {
                return true;
            }
        }
        return false;
    }
}
