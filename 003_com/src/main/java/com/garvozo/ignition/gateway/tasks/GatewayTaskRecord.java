/*
 * Maps the persisted row that holds the general settings of a configured task. These are its name,
 * the owner and type ids of the TaskType that builds it, the force and suspend flags, the schedule
 * mode and text, and an optional parent task id. Static field definitions bind each column to the
 * shared META, and typed getters and setters read and write those columns on a record instance.
 * Type-specific settings live in a separate record that points back to this one through the task
 * type's foreign key.
 */
package com.garvozo.ignition.gateway.tasks;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * Persistent record that contains general task settings for configured tasks.
 */

public class GatewayTaskRecord extends PersistentRecord {
    /**
     * Every field below registers against this META, which names the table "gatewaytaskrecord".
     */
    public static final RecordMeta<GatewayTaskRecord> META = new RecordMeta<GatewayTaskRecord>(GatewayTaskRecord.class, "gatewaytaskrecord");
    public static final IdentityField ID = new IdentityField(META);
    /**
     * Marked both descriptive and mandatory; its form label key is set in the static block.
     */
    public static final StringField NAME = new StringField(META, "name", SFieldFlags.SDESCRIPTIVE, SFieldFlags.SMANDATORY);

    public static final StringField Type = new StringField(META, "Type", SFieldFlags.SMANDATORY);

    // These two fields identify the TaskType that is being used to create the task instance
    public static final StringField OWNERID = new StringField(META, "ownerid");
    public static final StringField TASKID = new StringField(META, "taskid");

    public static final BooleanField IS_FORCED = new BooleanField(META, "isforced");
    public static final BooleanField IS_SUSPENDED = new BooleanField(META, "suspended");

    /**
     * The mode decides how the SCHEDULE text is read: AtDelay holds a delay in milliseconds,
     * Scheduled holds a cron pattern, and Immediate is stored with a null schedule.
     */
    public static final EnumField<ScheduleMode> MODE = new EnumField<ScheduleMode>(META, "mode", ScheduleMode.class);
    public static final StringField SCHEDULE = new StringField(META, "schedule");

    // For tasks that have common config we create a parent task that has just general settings, and then
    // individual instances as children of that.
    public static final LongField PARENT_ID = new LongField(META, "parentid");

    static {
        // Points the config form at localized label keys for the two mandatory fields.
        NAME.getFormMeta().setFieldNameKey("GatewayTaskRecord.Name.Name");
        Type.getFormMeta().setFieldNameKey("GatewayTaskRecord.Type.Name");
    }

    @Override
    public RecordMeta<GatewayTaskRecord> getMeta() {
        return META;
    }


    public Long getId() {
        return getLong(ID);
    }

    public String getType() {
        return getString(Type);
    }

    public String getName() {
        return getString(NAME);
    }

    public void setName(String value) {
        setString(NAME, value);
    }

    public String getOwnerId() {
        return getString(OWNERID);
    }

    public void setOwnerId(String value) {
        setString(OWNERID, value);
    }

    public String getTaskId() {
        return getString(TASKID);
    }

    public void setTaskId(String value) {
        setString(TASKID, value);
    }

    public ScheduleMode getMode() {
        return getEnum(MODE);
    }

    public void setMode(ScheduleMode mode) {
        setEnum(MODE, mode);
    }

    public String getSchedule() {
        return getString(SCHEDULE);
    }

    public void setSchedule(String value) {
        setString(SCHEDULE, value);
    }

    /**
     * An empty column maps to null, so callers can treat null as a top-level task;
     * findProfileSettingsRecord relies on this to choose between the task's own settings and its
     * parent's.
     */
    public Long getParentId() {
        if (isEmpty(PARENT_ID))
            return null;

        return getLong(PARENT_ID);
    }

    public void setParentId(Long parentId) {
        setLong(PARENT_ID, parentId);
    }

    public boolean isForced() {
        return getBoolean(IS_FORCED);
    }

    public void setForced(boolean isForced) {
        setBoolean(IS_FORCED, isForced);
    }

    public boolean isSuspended() {
        return getBoolean(IS_SUSPENDED);
    }

    public void setSuspended(boolean isSuspended) {
        setBoolean(IS_SUSPENDED, isSuspended);
    }
}
