/*
 * Ties basic schedules to the shared settings record in both directions: updateSettingsRecord
 * copies a BasicScheduleModel's fields into the record, createScheduleModel reads the same fields
 * back through BasicScheduleModelBuilder, and createNewSchedule turns the record into a
 * BasicSchedule that evaluates times. All three locate the record through the inherited
 * findProfileSettingsRecord and cast it to BasicScheduleRecord, so the profile's settings record
 * must already exist before a schedule or model is built from it. createEditUi chooses the editor
 * panel by checking the type of the settings record it is given.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.BasicScheduleModel;
import com.garvozo.ignition.common.user.schedule.BasicScheduleModelBuilder;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.schedule.BasicScheduleEditor;

import java.util.List;
import java.util.Set;

/**
 * Extension point for basic schedules: it maps between BasicScheduleRecord, the client-side
 * BasicScheduleModel and the editor UI.
 */
public class BasicScheduleType extends ScheduleType {

    /**
     * Type identifier used by the no-argument constructor; the three-argument constructor lets a
     * subclass register under its own identifier and keys while reusing this record mapping.
     */
    public static final String BASIC_SCHEDULE = "basic schedule";


    public BasicScheduleType() {
        // Passed in the nameKey and descriptionKey positions, matching the parameters of the
        // constructor below.
        super(BASIC_SCHEDULE, "ScheduleTypes.BasicScheduleType.Display", "ScheduleTypes.BasicScheduleType.Description");
    }

    public BasicScheduleType(String typeId, String nameKey, String descriptionKey) {
        super(typeId, nameKey, descriptionKey);
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        // The casts in createNewSchedule and createScheduleModel assume that the settings record
        // found for a profile has this record type.
        return BasicScheduleRecord.META;
    }

    /**
     * Returns null when the profile has no settings record; callers that invoke contains() on the
     * result without checking will throw.
     */
    @Override
    public Schedule createNewSchedule(Set<Long> parentIds, ScheduleProfileRecord record, List<Holiday> holidays, GatewayContext context) {

        // The cast assumes that this type's settings record is always a BasicScheduleRecord.
        BasicScheduleRecord basicScheduleRecord = (BasicScheduleRecord)findProfileSettingsRecord(context, record);
        if(basicScheduleRecord != null) {
            // Each call builds a new BasicSchedule, which parses the timelines again and queries
            // persistence for the profile name. The holiday list is kept by reference, and
            // parentIds goes unused because a basic schedule has no member schedules to recurse
            // into.
            return new BasicSchedule(basicScheduleRecord, holidays, context);
        } else {
            return null;
        }
    }

    @Override
    public float getOrder() {
        return 0f; // Basic Schedule order is always 0
    }

    @Override
    public void updateSettingsRecord(AbstractScheduleModel model, ScheduleProfileRecord profileRecord, PersistentRecord settingsRecord) {
        // Any other model type, or a missing settings record, is silently ignored and leaves the
        // record unchanged.
        if(model instanceof BasicScheduleModel && settingsRecord != null) {

            BasicScheduleModel scheduleModel = (BasicScheduleModel) model;
            settingsRecord.setBoolean(BasicScheduleRecord.ObserveHolidays, scheduleModel.isObserveHolidays());

            // AllDays and WeekDays are stored as independent flags. BasicSchedule gives AllDays
            // precedence, then WeekDays, and reads the per-day flags only when both are false.
            settingsRecord.setBoolean(BasicScheduleRecord.AllDays, scheduleModel.isAllDays());
            settingsRecord.setString(BasicScheduleRecord.AllDayTime, scheduleModel.getAllDayTime());

            settingsRecord.setBoolean(BasicScheduleRecord.WeekDays, scheduleModel.isWeekDays());
            settingsRecord.setString(BasicScheduleRecord.WeekDayTime, scheduleModel.getWeekDayTime());

            // A day flag that is false makes BasicSchedule leave that weekday inactive whatever
            // time string is stored beside it.
            settingsRecord.setBoolean(BasicScheduleRecord.Monday, scheduleModel.isMonday());
            settingsRecord.setString(BasicScheduleRecord.MondayTime, scheduleModel.getMondayTime());

            settingsRecord.setBoolean(BasicScheduleRecord.Tuesday, scheduleModel.isTuesday());
            settingsRecord.setString(BasicScheduleRecord.TuesdayTime, scheduleModel.getTuesdayTime());

            settingsRecord.setBoolean(BasicScheduleRecord.Wednesday, scheduleModel.isWednesday());
            settingsRecord.setString(BasicScheduleRecord.WednesdayTime, scheduleModel.getWednesdayTime());

            settingsRecord.setBoolean(BasicScheduleRecord.Thursday, scheduleModel.isThursday());
            settingsRecord.setString(BasicScheduleRecord.ThursdayTime, scheduleModel.getThursdayTime());

            settingsRecord.setBoolean(BasicScheduleRecord.Friday, scheduleModel.isFriday());
            settingsRecord.setString(BasicScheduleRecord.FridayTime, scheduleModel.getFridayTime());

            settingsRecord.setBoolean(BasicScheduleRecord.Saturday, scheduleModel.isSaturday());
            settingsRecord.setString(BasicScheduleRecord.SaturdayTime, scheduleModel.getSaturdayTime());

            settingsRecord.setBoolean(BasicScheduleRecord.Sunday, scheduleModel.isSunday());
            settingsRecord.setString(BasicScheduleRecord.SundayTime, scheduleModel.getSundayTime());

            // The repeat style and counts are stored even when the style is Off. BasicSchedule
            // reads RepeatOn, RepeatOff and StartingAt only when the style is not Off and
            // StartingAt is non-null. For example, Weekly with on=0 and off=0 makes every
            // evaluation return false with a warning.
            settingsRecord.setEnum(BasicScheduleRecord.Repeat, scheduleModel.getRepeat());
            settingsRecord.setInt(BasicScheduleRecord.RepeatOn, scheduleModel.getRepeatOn());
            settingsRecord.setInt(BasicScheduleRecord.RepeatOff, scheduleModel.getRepeatOff());
            // Every field is copied whatever the chosen mode, so per-day times stay stored even
            // while AllDays or WeekDays is selected.
            settingsRecord.setTimestamp(BasicScheduleRecord.StartingAt, scheduleModel.getStartingAt());
        }
    }

    /**
     * Unlike createNewSchedule, this method does not check for a null record, so a profile without
     * settings throws a NullPointerException here.
     */
    @Override
    public AbstractScheduleModel createScheduleModel(ScheduleProfileRecord profile, GatewayContext context) {

        // The same cast assumption as createNewSchedule applies here, but a null result is used
        // without a check in the builder chain below.
        BasicScheduleRecord record = (BasicScheduleRecord) findProfileSettingsRecord(context, profile);

        BasicScheduleModelBuilder builder = new BasicScheduleModelBuilder();
        // Name and description come from the profile record and every other field comes from the
        // settings record, in the same order as updateSettingsRecord. A field added to the record
        // must be added to both methods, or edits will not round-trip between model and record.
        builder.setName(profile.getString(ScheduleProfileRecord.Name))
                .setDescription(profile.getString(ScheduleProfileRecord.Description))
                .setObserveHolidays(record.getBoolean(BasicScheduleRecord.ObserveHolidays))
                .setAllDays(record.getBoolean(BasicScheduleRecord.AllDays))
                .setAllDayTime(record.getString(BasicScheduleRecord.AllDayTime))
                .setWeekDays(record.getBoolean(BasicScheduleRecord.WeekDays))
                .setWeekDayTime(record.getString(BasicScheduleRecord.WeekDayTime))
                .setMonday(record.getBoolean(BasicScheduleRecord.Monday))
                .setMondayTime(record.getString(BasicScheduleRecord.MondayTime))
                .setTuesday(record.getBoolean(BasicScheduleRecord.Tuesday))
                .setTuesdayTime(record.getString(BasicScheduleRecord.TuesdayTime))
                .setWednesday(record.getBoolean(BasicScheduleRecord.Wednesday))
                .setWednesdayTime(record.getString(BasicScheduleRecord.WednesdayTime))
                .setThursday(record.getBoolean(BasicScheduleRecord.Thursday))
                .setThursdayTime(record.getString(BasicScheduleRecord.ThursdayTime))
                .setFriday(record.getBoolean(BasicScheduleRecord.Friday))
                .setFridayTime(record.getString(BasicScheduleRecord.FridayTime))
                .setSaturday(record.getBoolean(BasicScheduleRecord.Saturday))
                .setSaturdayTime(record.getString(BasicScheduleRecord.SaturdayTime))
                .setSunday(record.getBoolean(BasicScheduleRecord.Sunday))
                .setSundayTime(record.getString(BasicScheduleRecord.SundayTime))
                .setRepeat(record.getEnum(BasicScheduleRecord.Repeat))
                .setRepeatOn(record.getInt(BasicScheduleRecord.RepeatOn))
                .setRepeatOff(record.getInt(BasicScheduleRecord.RepeatOff))
                .setStartingAt(record.getTimestamp(BasicScheduleRecord.StartingAt));

        return builder.build();
    }

    @Override
    public ConfigPanel createEditUi(RecordEditMode mode, PersistentRecord[] records, IConfigPage configPage, ConfigPanel parentPanel) {
        // Expects the settings record at index 1 of the records array; a different record type
        // produces no editor.
        PersistentRecord settingsRecord = records[1];
        if (settingsRecord instanceof BasicScheduleRecord) {
            // The whole records array and the edit mode are handed to the editor, not only the
            // settings record that was type-checked.
            return new BasicScheduleEditor(configPage, parentPanel, records, mode);
        }
        return null;
    }
}
