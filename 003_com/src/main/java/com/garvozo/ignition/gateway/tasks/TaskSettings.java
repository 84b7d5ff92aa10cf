/*
 * Builds and saves a new task as a pair of records: the general GatewayTaskRecord and the task
 * type's own settings record, which references it. An instance can only be obtained through
 * createNew. The schedule setters fill in the mode and schedule text, and save writes both records
 * and then notifies the persistence layer.
 */
package com.garvozo.ignition.gateway.tasks;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Date;

public class TaskSettings {
    GatewayTaskRecord gwRecord;
    PersistentRecord taskSettingRecord;
    /**
     * Starts true so the first save reports an added record; later saves report updates.
     */
    boolean isNew = true;
    
    TaskType taskType;
    
    GatewayContext context;

    private TaskSettings(GatewayContext context) {
        this.context = context;
    }

    public static TaskSettings createNew(GatewayContext context, String ownerId, String typeId) {
        final TaskSettings s = new TaskSettings(context);

        TaskType type = context.getTaskManager().getType(ownerId, typeId);
        if(type == null) {
            // Fails fast with a message such as "Unknown task type 'hist/archive'" when no such
            // type is registered.
            throw new IllegalArgumentException(String.format("Unknown task type '%s/%s'", ownerId, typeId));
        }
        s.taskType = type;

        s.gwRecord = context.getPersistenceInterface().createNew(GatewayTaskRecord.META);
        // The settings record is created on the task record's data set, and its foreign key is
        // then pointed at the task record.
        s.taskSettingRecord = context.getPersistenceInterface().createNew(s.taskType.getSettingsRecordType(), s.gwRecord.getDataSet());
        s.taskSettingRecord.setReference(s.taskType.getSettingsRecordForeignKey(), s.gwRecord);

        return s;
    }
    
    public GatewayTaskRecord getTaskRecord() {
        return gwRecord;
    }

    public <T extends PersistentRecord> T getTaskSettingsRecord() {
        return (T)taskSettingRecord;
    }
    
    public void setScheduleRunImmediately() {
        gwRecord.setMode(ScheduleMode.Immediate);
        gwRecord.setSchedule(null);
    }

    public void setScheduleRunAfterDelay(long delayMS) {
        gwRecord.setMode(ScheduleMode.AtDelay);
        gwRecord.setSchedule(TypeUtilities.toString(delayMS));
    }

    public void setScheduleAtTime(Date targetDate) {
        gwRecord.setMode(ScheduleMode.AtTime);
        // Stores the target's epoch milliseconds as text, the unit that AtTime expects.
        gwRecord.setSchedule(TypeUtilities.toString(targetDate.getTime()));
    }

    public void setScheduleCron(String pattern) {
        gwRecord.setMode(ScheduleMode.Scheduled);
        gwRecord.setSchedule(pattern);
    }

    public void save() throws Exception {
        context.getPersistenceInterface().save(gwRecord);
        context.getPersistenceInterface().save(taskSettingRecord);
        
        if (isNew) {
            context.getPersistenceInterface().notifyRecordAdded(gwRecord);
            isNew = false;
        }
        else
            context.getPersistenceInterface().notifyRecordUpdated(gwRecord);
    }
}
