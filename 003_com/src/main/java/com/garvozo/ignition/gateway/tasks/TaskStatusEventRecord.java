/*
 * Persists task status events as rows of the "TaskEventLog" table and converts between a row and a
 * TaskStatusEvent. setFrom copies an event's fields into the record, storing the timestamp as
 * epoch milliseconds. getEvent builds a new event from the stored columns each time it is called.
 */
package com.garvozo.ignition.gateway.tasks;

import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import java.util.Date;

public class TaskStatusEventRecord extends PersistentRecord {

    public static final RecordMeta<TaskStatusEventRecord> META = new RecordMeta<>(TaskStatusEventRecord.class, "TaskEventLog");
    public static final IdentityField Id = new IdentityField(META);
    public static final StringField TaskName = new StringField(META, "taskName");
    /**
     * Holds the event time as epoch milliseconds; getEvent turns it back into a Date.
     */
    public static final LongField Timestamp = new LongField(META, "timestamp");
    public static final EnumField<TaskStatusEvent.Level> Level = new EnumField<>(META, "level", TaskStatusEvent.Level.class);
    public static final StringField Target = new StringField(META, "target");
    public static final StringField Message = new StringField(META, "message");
    public static final StringField Detail = new StringField(META, "detail");
    /**
     * The task type column defaults to null, so rows written without a type hold no value here.
     */
    public static final StringField TaskType = new StringField(META, "taskType").setDefault(null);
    
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }


    /**
     * Each call returns a fresh event with a new Date, so changing it does not alter this record.
     */
    public TaskStatusEvent getEvent() {
        TaskStatusEvent ret = new TaskStatusEvent();

        ret.setTaskName(this.getString(TaskName));
        ret.setTimestamp(new Date(this.getLong(Timestamp)));
        ret.setLevel(this.getEnum(Level));
        ret.setTarget(this.getString(Target));
        ret.setMessage(this.getString(Message));
        ret.setDetail(this.getString(Detail));
        ret.setTaskType(this.getString(TaskType));

        return ret;
    }


    public void setFrom(TaskStatusEvent event) {
        this.setString(TaskName, event.getTaskName());
        // The event must have a non-null timestamp, because its getTime() is called directly.
        this.setLong(Timestamp, event.getTimestamp().getTime());
        this.setEnum(Level, event.getLevel());
        this.setString(Target, event.getTarget());
        this.setString(Message, event.getMessage());
        this.setString(Detail, event.getDetail());
        this.setString(TaskType, event.getTaskType());
    }
}
