/*
 * Keeps an in-memory cache of named schedules and holidays that is backed by records in the
 * gateway's local database, and answers whether a time falls inside a named schedule. setup must
 * run first: it stores the context, registers the record tables, deletes stray "Always" profiles
 * and makes sure the built-in "Always" profile with id -1 exists. startup then registers the two
 * schedule types, seeds an example on a new database, migrates legacy schedule records, loads
 * holidays and schedules, and attaches record listeners. The add, edit and remove methods write
 * records and send record notifications, and the listeners use those to keep the schedule map, the
 * id-to-name map, the name list and the holiday list up to date.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.InternalDBFlavor;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.ExtensionPointTypeComparator;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SSelectMode;

/**
 * The implementation of ScheduleManager.
 */
public class ScheduleManagerImpl implements ScheduleManager {

    /**
     * Assigned in setup and read by every other method and by both schema features, so setup has
     * to run before anything else.
     */
    GatewayContext context;

    LoggerEx log = LogUtil.getSystemLogger("ScheduleManager");
    
    /**
     * Schedule types keyed by type id; a profile record's Type string is looked up here. It is
     * created in startup, so addScheduleType and every lookup need startup to have run.
     */
    Map<String, ScheduleType> scheduleTypes;

    /**
     * Built schedules keyed by lower-cased name, so lookups ignore case and names that differ only
     * in case share one entry.
     */
    Map<String, Schedule> schedules;

    /**
     * Maps a profile record id to its lower-cased cache key, so the listeners can find the entry
     * to replace or drop when they are given only the record or its key.
     */
    Map<Long, String> nameMap;

    /**
     * Only ever replaced as a whole by buildHolidayList; it is never edited in place.
     */
    List<Holiday> holidays;

    /**
     * Display names in their stored case, sorted without regard to case. It is replaced by
     * buildNameList and appended to without sorting by insertSchedule.
     */
    List<String> nameList;

    public void setup(GatewayContext context) {
        this.context = context;

        // Creates or updates the tables for the four record types; a failure is logged and setup
        // carries on.
        try {
            context.getSchemaUpdater().updatePersistentRecords(
                ScheduleProfileRecord.META,
                BasicScheduleRecord.META,
                ScheduleRecord.META,
                HolidayRecord.META);
        } catch (Exception e) {
            log.error("Unable to initialize schedule manager.", e);
        }
        
        try {
            // Runs before the built-in record is ensured, so profiles named "Always" with any id
            // other than -1 are deleted first and do not sit beside the built-in one.
            context.getSchemaUpdater().updateSchema("", Arrays.asList(removeBadAlways));
        } catch(SQLException ex) {
            log.warn("Unable to apply remove-editable-always-schedule schema feature.", ex);
        }
        
        // The built-in profile uses the fixed id -1, which the migration and the cleanup feature
        // also check for.
        ScheduleProfileRecord profile = context.getPersistenceInterface().createNew(ScheduleProfileRecord.META);
        profile.setLong(ScheduleProfileRecord.ID, -1L);
        profile.setString(ScheduleProfileRecord.Name, "Always");
        profile.setString(ScheduleProfileRecord.Description, "Built-in schedule that is always available: 24x7x365");
        profile.setString(ScheduleProfileRecord.Type, "basic schedule");
        
        // Settings for the built-in profile are tied to it by ScheduleProfileId -1, with every day
        // covered from 0:00 to 24:00 and holidays not observed.
        BasicScheduleRecord alwaysSettings = context.getPersistenceInterface().createNew(BasicScheduleRecord.META);
        alwaysSettings.setLong(BasicScheduleRecord.ScheduleProfileId, -1L);
        alwaysSettings.setBoolean(BasicScheduleRecord.ObserveHolidays, false);
        alwaysSettings.setBoolean(BasicScheduleRecord.AllDays, true);
        alwaysSettings.setString(BasicScheduleRecord.AllDayTime, "0:00-24:00");
        
        // The profile is ensured before its settings record, which refers to it by id.
        context.getSchemaUpdater().ensureRecordExists(profile);
        context.getSchemaUpdater().ensureRecordExists(alwaysSettings);
    }

    public void startup() throws Exception {
        schedules = Collections.synchronizedMap(new HashMap<String, Schedule>());
        scheduleTypes = Collections.synchronizedMap(new HashMap<String, ScheduleType>());
        nameMap = new HashMap<Long, String>();
        nameList = new ArrayList<String>();

        // Types are registered before any record is loaded, because createUserSchedule finds a
        // profile's type in scheduleTypes and builds nothing when the type is missing.
        addScheduleType(new BasicScheduleType());
        addScheduleType(new CompositeScheduleType());
        
        // The example schedule is seeded only on a new database. Both records are created in one
        // session's data set and committed together; setReference links the settings to the
        // profile.
        if(context.getSchemaUpdater().isNewDatabase()){
            PersistenceSession session = context.getPersistenceInterface().getSession();
            ScheduleProfileRecord profile = context.getPersistenceInterface().createNew(ScheduleProfileRecord.META, session.getDataSet());
            profile.setString(ScheduleProfileRecord.Name, "Example");
            profile.setString(ScheduleProfileRecord.Description, "An example of a M-F 8am-5pm schedule with a lunch break");
            profile.setString(ScheduleProfileRecord.Type, "basic schedule");
            
            BasicScheduleRecord example = context.getPersistenceInterface().createNew(BasicScheduleRecord.META, session.getDataSet());
            example.setBoolean(BasicScheduleRecord.AllDays, false);
            example.setBoolean(BasicScheduleRecord.WeekDays, true);
            example.setString(BasicScheduleRecord.WeekDayTime, "8:00-11:45,12:30-17:00");
            example.setReference(BasicScheduleRecord.Profile, profile);
            
            session.commitAndDetachDataSet();
            session.close();
        }

        try {
            // Turns legacy schedule records into profile and basic-settings pairs; a failure here
            // is logged and startup continues.
            context.getSchemaUpdater().updateSchema("", Arrays.asList(new ScheduleUpgradeFeature(context)));
        } catch(SQLException ex) {
            log.warn("Unable to migrate legacy schedules.", ex);
        }
        
        // Holidays are loaded before schedules because createUserSchedule hands the current
        // holiday list to each new schedule.
        buildHolidayList();

        List<ScheduleProfileRecord> scheduleRecords = context.getPersistenceInterface().query(new SQuery<ScheduleProfileRecord>(ScheduleProfileRecord.META));
        for (ScheduleProfileRecord record : scheduleRecords) {
            insertSchedule(record);
        }

        // insertSchedule only appends names, so the list is sorted once after every profile has
        // been loaded.
        Collections.sort(nameList, TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER);
        // Listeners are attached last, so any record change after this point updates the caches.
        ScheduleProfileRecord.META.addRecordListener(new ScheduleRecordListener());
        HolidayRecord.META.addRecordListener(new HolidayRecordListener());
    }

    public void shutdown() {
    }

    /**
     * Throws on a null record, and returns null when the record's type is not registered. The
     * result is built with the current holiday list and an empty set.
     */
    private Schedule createUserSchedule(ScheduleProfileRecord record) {
        if (record == null) {
            throw new IllegalArgumentException("Schedule Not Found");
        }

        String scheduleTypeString = record.getType();
        ScheduleType scheduleType = scheduleTypes.get(scheduleTypeString);

        Schedule schedule = null;
        if (scheduleType != null) {
            schedule = scheduleType.createNewSchedule(new HashSet<String>(), record, holidays, context);
        }

        return schedule;
    }

    @Override
    public AbstractScheduleModel getScheduleModel(String schedule) throws IllegalArgumentException {
        SQuery<ScheduleProfileRecord> findSchedule = new SQuery<ScheduleProfileRecord>(ScheduleProfileRecord.META).eq(ScheduleProfileRecord.Name, schedule);
        ScheduleProfileRecord record = context.getPersistenceInterface().queryOne(findSchedule);

        if (record == null) {
            throw new IllegalArgumentException("No schedule named " + schedule);
        }

        String settingsTypeString = record.getType();
        ScheduleType scheduleType = scheduleTypes.get(settingsTypeString);
        if (scheduleType == null) {
            throw new IllegalArgumentException(String.format("Schedule type \"%s\" not installed.", settingsTypeString));
        }

        
        AbstractScheduleModel model = scheduleType.createScheduleModel(record, context);
        
        return model;
    }

    /**
     * Adds one profile to the three caches. A null record, or a record whose type yields no
     * schedule, is skipped entirely, so nameMap and nameList get no entry for it.
     */
    private void insertSchedule(ScheduleProfileRecord record) {
        if (record == null) {
            return;
        }

        String name = record.getString(ScheduleProfileRecord.Name).toLowerCase();
        Schedule schedule = createUserSchedule(record);
        if (schedule == null) {
            return;
        }
        schedules.put(name, schedule);
        nameMap.put(record.getLong(ScheduleProfileRecord.ID), name);
        // Appends in the stored case without sorting, so the caller must sort or rebuild the list
        // afterwards.
        nameList.add(record.getString(ScheduleProfileRecord.Name));
    }

    /**
     * Builds a fresh list and assigns it only at the end, so readers of holidays never see a
     * partly built list.
     */
    private void buildHolidayList() {
        List<Holiday> holidays = new ArrayList<Holiday>();

        List<HolidayRecord> holidayRecords = context.getPersistenceInterface().query(new SQuery<HolidayRecord>(HolidayRecord.META));
        for (HolidayRecord holiday : holidayRecords) {
            // A record with a null Date is skipped, because Holiday reads the year, month and day
            // from that timestamp.
            if (!holiday.isNull(HolidayRecord.Date)) {
                holidays.add(new Holiday(holiday));
            }
        }
        this.holidays = holidays;
    }

    @Nonnull
    @Override
    public List<HolidayModel> getHolidays() {
        // Returns a new list on each call, so callers cannot change the cached holiday list
        // through it.
        List<HolidayModel> ret = new ArrayList<HolidayModel>(holidays.size());
        for(Holiday h : holidays) {
            ret.add(h.getModel());
        }
        return ret;
    }

    @Nullable
    @Override
    public HolidayModel getHoliday(@Nonnull String holidayName) {
        List<HolidayModel> holidays = getHolidays();
        for(HolidayModel holiday : holidays) {
            if(holidayName.equals(holiday.getName())) {
                return holiday;
            }
        }
        return null;
    }

    @Override
    public void addHoliday(HolidayModel newHoliday, UICallback ui) {
        try {
            HolidayRecord rec = (HolidayRecord) context.getPersistenceInterface().createNew(HolidayRecord.META);
            rec.setString(HolidayRecord.Name, newHoliday.getName());
            rec.setTimestamp(HolidayRecord.Date, newHoliday.getDate());
            rec.setBoolean(HolidayRecord.RepeatAnnually, newHoliday.isRepeatAnually());
            context.getPersistenceInterface().save(rec);

            context.getPersistenceInterface().notifyRecordAdded(rec);
            ui.info("New holiday \"%s\" added.", newHoliday.getName());
        } catch (Exception e) {
            ui.error("Encountered an error when adding holiday \"%s\" to the internal database.", newHoliday.getName());
            log.error("Error adding holiday.", e);
        }
    }

    @Override
    public void addSchedule(AbstractScheduleModel newSchedule, UICallback ui) {
        try {

            ScheduleType scheduleType = scheduleTypes.get(newSchedule.getType());
            if (scheduleType != null) {
                scheduleType.createScheduleRecord(newSchedule, context);
            }

            if (ui != null) {
                ui.info("New schedule \"%s\" added.", newSchedule.getName());
            }

        } catch (Exception e) {
            if (ui != null) {
                ui.error("Error adding schedule: %s", e.toString());
            }
            log.error("Error adding schedule.", e);
        }
    }

    @Override
    public void editHoliday(String originalName, HolidayModel holiday, UICallback ui) {
        SQuery<HolidayRecord> query = new SQuery<HolidayRecord>(HolidayRecord.META).eq(HolidayRecord.Name, originalName);
        HolidayRecord record = context.getPersistenceInterface().queryOne(query);

        if (record != null) {
            try {
                record.setString(HolidayRecord.Name, holiday.getName());
                record.setTimestamp(HolidayRecord.Date, holiday.getDate());
                record.setBoolean(HolidayRecord.RepeatAnnually, holiday.isRepeatAnually());
                context.getPersistenceInterface().save(record);
                context.getPersistenceInterface().notifyRecordUpdated(record);
                ui.info("Holiday \"%s\" updated.", holiday.getName());
            } catch (Exception e) {
                ui.error("Error editing holiday: %s", e.toString());
                log.error("Error editing holiday.", e);
            }
        } else {
            ui.warn("Holiday \"%s\" not found.", originalName);
        }
    }

    @Override
    public void editSchedule(String originalName, AbstractScheduleModel schedule, UICallback ui) {
        SQuery<ScheduleProfileRecord> query = new SQuery<ScheduleProfileRecord>(ScheduleProfileRecord.META)
                .eq(ScheduleProfileRecord.Name, originalName);
        ScheduleProfileRecord record = context.getPersistenceInterface().queryOne(query);

        if (record != null) {
            try {

                ScheduleType scheduleType = scheduleTypes.get(schedule.getType());
                if (scheduleType != null) {
                    scheduleType.editScheduleRecord(schedule, record, context);
                }

                ui.info("Schedule \"%s\" updated.", schedule.getName());
            } catch (Exception e) {
                ui.error("Error editing schedule: %s", e.toString());
                log.error("Error editing schedule.", e);
            }
        } else {
            ui.warn("Schedule \"%s\" not found.", originalName);
        }
    }

    @Override
    public void removeHoliday(String holidayName, UICallback ui) {
        SQuery<HolidayRecord> query = new SQuery<HolidayRecord>(HolidayRecord.META).eq(HolidayRecord.Name, holidayName);
        HolidayRecord record = context.getPersistenceInterface().queryOne(query);
        if (record != null) {
            try {
                KeyValue key = new KeyValue(record);
                record.deleteRecord();
                context.getPersistenceInterface().save(record);
                context.getPersistenceInterface().notifyRecordDeleted(HolidayRecord.META, key);
                ui.info("Holiday \"%s\" deleted.", holidayName);
            } catch (Exception e) {
                ui.error("Error deleting holiday: %s", e.toString());
                log.error("Error deleting holiday.", e);
            }
        } else {
            ui.warn("Holiday \"%s\" not found.", holidayName);
        }
    }

    /**
     * Creates or updates the table for the type's settings record, when there is one, before
     * registering the type under its id. A later type with the same id replaces the earlier one.
     */
    public void addScheduleType(ScheduleType type) throws Exception {
        if(type.getSettingsRecordType() != null) {
            context.getSchemaUpdater().updatePersistentRecords(type.getSettingsRecordType());
        }
        
        
        scheduleTypes.put(type.getTypeId(), type);
    }

    @Override
    public void removeSchedule(String scheduleName, UICallback ui) {
        SQuery<ScheduleProfileRecord> query = new SQuery<ScheduleProfileRecord>(ScheduleProfileRecord.META)
                .eq(ScheduleProfileRecord.Name, scheduleName);
        ScheduleProfileRecord record = context.getPersistenceInterface().queryOne(query);

        if (record != null) {
            try {
                // Need to make sure that this schedule doesn't exist in another composite schedule.
                CompositeScheduleRecord subRecord = context.getPersistenceInterface()
                        .queryOne(new SQuery<CompositeScheduleRecord>(CompositeScheduleRecord.META)
                        .eq(CompositeScheduleRecord.SubScheduleProfileId1, record.getId()));

                // The second query runs only when the first found no reference.
                boolean canDelete = subRecord == null;

                if(canDelete) {
                    subRecord = context.getPersistenceInterface()
                            .queryOne(new SQuery<CompositeScheduleRecord>(CompositeScheduleRecord.META, SSelectMode.SALL)
                            .eq(CompositeScheduleRecord.SubScheduleProfileId2, record.getId()));
                    canDelete = subRecord == null;
                }

                if(canDelete) {
                    KeyValue toDelete = new KeyValue(record);
                    // The settings record and the profile are deleted in the profile's own data
                    // set and committed together. If the commit is not reached, the finally block
                    // rolls back whatever the session has begun.
                    PersistenceSession session = context.getPersistenceInterface().getSession(record.getDataSet());
                    try {
                        ExtensionPointType type = getExtensionPoint(record.getType());
                        if(type.getSettingsRecordType() != null) {
                            // Finds the type's settings record by the foreign key that points at
                            // this profile; a type with no settings record type skips this step.
                            SQuery<PersistentRecord> subSettingsQuery = new SQuery<PersistentRecord>(type.getSettingsRecordType())
                                .eq(type.getSettingsRecordForeignKey(), record);

                            PersistentRecord subsettings = session.queryOne(subSettingsQuery);
                            if(subsettings != null) {
                                subsettings.deleteRecord();
                            }
                        }

                        record.deleteRecord();

                        session.commitAndDetachDataSet();
                        ui.info("Schedule \"%s\" deleted.", scheduleName);
                    } finally {
                        if(session.hasBegun())
                            session.rollback();
                        session.close();
                    }

                    // Sent after the session has closed; ScheduleRecordListener then drops the
                    // schedule from the caches by id.
                    context.getPersistenceInterface().notifyRecordDeleted(ScheduleProfileRecord.META, toDelete);
                } else {
                    ui.warn("Schedule \"%s\" is used in a composite schedule.", scheduleName);
                }
            } catch (Exception e) {
                ui.error("Error deleting schedule: %s", e.toString());
                log.error("Error deleting schedule.", e);
            }
        } else {
            ui.warn("Schedule \"%s\" not found.", scheduleName);
        }
    }

    /**
     * Reads every profile name from the database, including names of profiles whose type yields no
     * schedule, so the list can hold names that checkSchedule does not know.
     */
    private void buildNameList() {
        List<String> names = new ArrayList<String>();

        List<ScheduleProfileRecord> scheduleRecords = context.getPersistenceInterface().query(new SQuery<ScheduleProfileRecord>(ScheduleProfileRecord.META));
        for (ScheduleProfileRecord record : scheduleRecords) {
            names.add(record.getString(ScheduleProfileRecord.Name));
        }
        Collections.sort(names, TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER);
        nameList = names;

    }

    public boolean isScheduleDefined(String schedule) {
        // Lower-cases the name, so the check ignores case.
        return schedules.containsKey(schedule.toLowerCase());
    }

    @Override
    public List<String> getSchedules() {
        // Returns a copy so callers cannot change the cached list.
        return new ArrayList<String>(nameList);
    }

    public boolean checkSchedule(String schedule, Date date) {
        if (date == null) {
            // A new NullPointerException is passed only to put a stack trace in the log; the
            // method returns false.
            log.warn("Attempted to check schedule for null date", new NullPointerException());
            return false;
        }
        return checkSchedule(schedule, date.getTime());
    }

    @Override
    public boolean checkSchedule(String schedule, long date) {
        if (StringUtils.isBlank(schedule)) {
            log.debug("checkSchedule() was given a blank schedule, returning false.");
            return false;
        }

        Schedule s = schedules.get(schedule.toLowerCase());
        if (s == null) {
            log.errorf("Attempted to check schedule for \"%s\", which doesn't exist.", schedule);
            return false;
        }

        return s.contains(date, holidays);
    }

    /**
     * A holiday reduced to year, month and day, read from the stored timestamp through Joda-Time's
     * DateTime in its default time zone.
     */
    public class Holiday {

        int year;
        int month;
        int day;
        boolean annual;
        HolidayModel model;

        Holiday(HolidayRecord record) {
            annual = record.getBoolean(HolidayRecord.RepeatAnnually);
            DateTime date = new DateTime(record.getTimestamp(HolidayRecord.Date));
            year = date.getYear();
            month = date.getMonthOfYear();
            day = date.getDayOfMonth();
            model = new HolidayModel(record.getString(HolidayRecord.Name), record.getTimestamp(HolidayRecord.Date), record.getBoolean(HolidayRecord.RepeatAnnually));
        }

        public HolidayModel getModel() {
            return model;
        }

        /**
         * A non-annual holiday matches only in its stored year. An annual one skips the year test
         * and matches the same month and day in any year.
         */
        public boolean sameDay(DateTime date) {
            boolean ret = true;
            if (!annual) {
                ret = year == date.getYear();
            }
            ret &= month == date.getMonthOfYear();
            ret &= day == date.getDayOfMonth();
            return ret;
        }
    }
    
    /**
     * Keeps schedules, nameMap and nameList in step with profile record notifications.
     */
    private class ScheduleRecordListener implements IRecordListener<ScheduleProfileRecord> {

        @Override
        public void recordUpdated(ScheduleProfileRecord record) {
            // The record id is used to find the cached key, because the name itself may have
            // changed.
            long id = record.getLong(ScheduleProfileRecord.ID);
            String newName = record.getString(ScheduleProfileRecord.Name).toLowerCase();
            log.debugf("Schedule changed, updating. Name=%s", newName);

            String oldName = nameMap.get(id);
            // On a rename the old key is dropped and the name list is rebuilt. For example,
            // renaming "Shift A" to "shift b" removes key "shift a", maps the id to "shift b" and
            // reloads the names.
            if (!newName.equals(oldName)) {
                schedules.remove(oldName);
                nameMap.put(id, newName);
                buildNameList();
            }

            // The schedule is always rebuilt from the updated record, even when the name is
            // unchanged, so settings changes take effect.
            schedules.put(newName, createUserSchedule(record));
        }

        @Override
        public void recordAdded(ScheduleProfileRecord record) {
            log.debugf("New schedule added. Name=%s", record.getString(ScheduleProfileRecord.Name));
            insertSchedule(record);
            // Rebuilt from the database because insertSchedule appends without sorting.
            buildNameList();
        }

        @Override
        public void recordDeleted(KeyValue key) {
            long id = key.getAsLong();
            log.debugf("Schedule removed. Id=%s", id);

            // The id finds the cached key; when the id was never cached, only the name list is
            // reloaded.
            String name = nameMap.remove(id);
            if (name != null) {
                schedules.remove(name);
            }
            buildNameList();
        }
    }
    
    /**
     * Every holiday change reloads the whole list from the database instead of patching one entry.
     */
    private class HolidayRecordListener implements IRecordListener<HolidayRecord> {

        @Override
        public void recordUpdated(HolidayRecord record) {
            buildHolidayList();
        }

        @Override
        public void recordAdded(HolidayRecord record) {
            buildHolidayList();
        }

        @Override
        public void recordDeleted(KeyValue key) {
            buildHolidayList();
        }
    }

    @Override
    public ExtensionPointType getExtensionPoint(String typeId) {
        // Returns null when no type is registered under that id.
        return scheduleTypes.get(typeId);
    }

    public List<ScheduleType> getExtensionPoints() {

        List<ScheduleType> types;

        // Iterating a Collections.synchronizedMap view requires holding the map's lock, so the
        // values are copied inside it and sorted outside it.
        synchronized (scheduleTypes) {
            types = new ArrayList<ScheduleType>(scheduleTypes.values());
        }
        
        Collections.sort(types, new ExtensionPointTypeComparator());

        return types;
    }
    
    /**
     * Moves legacy ScheduleRecord rows into the newer profile and basic-settings pair.
     */
    private class ScheduleUpgradeFeature implements SchemaFeature {
        
        private GatewayContext context;
        
        public ScheduleUpgradeFeature(GatewayContext context) {
            this.context = context;
        }

        @Override
        public String getFeatureKey() {
            return "UPGRADE_SCHEDULE_RECORDS";
        }

        @Override
        public void apply(DBInterface db) throws SQLException {
            PersistenceInterface pi = context.getLocalPersistenceInterface();
            
            List<ScheduleRecord> oldSchedules = pi.query(new SQuery<ScheduleRecord>(ScheduleRecord.META));
            
            // Each record is converted on its own: a failure is logged and the loop moves on to
            // the next record.
            for(ScheduleRecord record : oldSchedules) {
                // Don't migrate the "Always" schedule - it now exists by default
                if(record.getLong(ScheduleRecord.ID) == -1) {
                    continue;
                }
                
                try {
                    convertSchedule(record);
                } catch(Exception ex) {
                    log.warn("Unable to convert schedule.", ex);
                }
            }
        }
        
        /**
         * Creates a basic-type profile with the legacy name and description. The settings record
         * is created in the profile's data set and linked by reference, then every legacy field is
         * copied across one to one before the profile is saved.
         */
        protected void convertSchedule(ScheduleRecord oldRecord) throws Exception {
            PersistenceInterface pi = context.getLocalPersistenceInterface();
            
            ScheduleProfileRecord profile = pi.createNew(ScheduleProfileRecord.META);
            profile.setString(ScheduleProfileRecord.Name, oldRecord.getString(ScheduleRecord.Name));
            profile.setString(ScheduleProfileRecord.Description, oldRecord.getString(ScheduleRecord.Description));
            profile.setString(ScheduleProfileRecord.Type, "basic schedule");
            
            BasicScheduleRecord basic = pi.createNew(BasicScheduleRecord.META, profile.getDataSet());
            basic.setReference(BasicScheduleRecord.Profile, profile);
            basic.setBoolean(BasicScheduleRecord.ObserveHolidays, oldRecord.getBoolean(ScheduleRecord.ObserveHolidays));
            
            basic.setBoolean(BasicScheduleRecord.AllDays, oldRecord.getBoolean(ScheduleRecord.AllDays));
            basic.setString(BasicScheduleRecord.AllDayTime, oldRecord.getString(ScheduleRecord.AllDayTime));
            basic.setBoolean(BasicScheduleRecord.WeekDays, oldRecord.getBoolean(ScheduleRecord.WeekDays));
            basic.setString(BasicScheduleRecord.WeekDayTime, oldRecord.getString(ScheduleRecord.WeekDayTime));
            
            basic.setBoolean(BasicScheduleRecord.Monday, oldRecord.getBoolean(ScheduleRecord.Monday));
            basic.setString(BasicScheduleRecord.MondayTime, oldRecord.getString(ScheduleRecord.MondayTime));
            basic.setBoolean(BasicScheduleRecord.Tuesday, oldRecord.getBoolean(ScheduleRecord.Tuesday));
            basic.setString(BasicScheduleRecord.TuesdayTime, oldRecord.getString(ScheduleRecord.TuesdayTime));
            basic.setBoolean(BasicScheduleRecord.Wednesday, oldRecord.getBoolean(ScheduleRecord.Wednesday));
            basic.setString(BasicScheduleRecord.WednesdayTime, oldRecord.getString(ScheduleRecord.WednesdayTime));
            basic.setBoolean(BasicScheduleRecord.Thursday, oldRecord.getBoolean(ScheduleRecord.Thursday));
            basic.setString(BasicScheduleRecord.ThursdayTime, oldRecord.getString(ScheduleRecord.ThursdayTime));
            basic.setBoolean(BasicScheduleRecord.Friday, oldRecord.getBoolean(ScheduleRecord.Friday));
            basic.setString(BasicScheduleRecord.FridayTime, oldRecord.getString(ScheduleRecord.FridayTime));
            basic.setBoolean(BasicScheduleRecord.Saturday, oldRecord.getBoolean(ScheduleRecord.Saturday));
            basic.setString(BasicScheduleRecord.SaturdayTime, oldRecord.getString(ScheduleRecord.SaturdayTime));
            basic.setBoolean(BasicScheduleRecord.Sunday, oldRecord.getBoolean(ScheduleRecord.Sunday));
            basic.setString(BasicScheduleRecord.SundayTime, oldRecord.getString(ScheduleRecord.SundayTime));
            
            basic.setEnum(BasicScheduleRecord.Repeat, oldRecord.getEnum(ScheduleRecord.Repeat));
            basic.setInt(BasicScheduleRecord.RepeatOn, oldRecord.getInt(ScheduleRecord.RepeatOn));
            basic.setInt(BasicScheduleRecord.RepeatOff, oldRecord.getInt(ScheduleRecord.RepeatOff));
            basic.setTimestamp(BasicScheduleRecord.StartingAt, oldRecord.getTimestamp(ScheduleRecord.StartingAt));
            
            pi.save(profile);
        }

        @Override
        public InternalDBFlavor dbFlavor() {
            return InternalDBFlavor.HSQL;
        }
        
    }

    /**
     * Deletes profiles named "Always" whose id is not -1, together with the BasicScheduleRecord
     * found under that profile's id, and commits everything in one session. It reads context when
     * it runs, which setup assigns before applying it.
     */
    private final SchemaFeature removeBadAlways = new SchemaFeature() {
        @Override
        public void apply(DBInterface db) throws SQLException {
            PersistenceSession session = context.getLocalPersistenceInterface().getSession();
            
            SQuery<ScheduleProfileRecord> query = new SQuery<ScheduleProfileRecord>(ScheduleProfileRecord.META).eq(ScheduleProfileRecord.Name, "Always").ne(ScheduleProfileRecord.ID, -1L);
            for(ScheduleProfileRecord record : session.query(query)) {
                BasicScheduleRecord subRecord = (BasicScheduleRecord)session.find(BasicScheduleRecord.META, new Object[]{record.getLong(ScheduleProfileRecord.ID)});
                if(subRecord != null) {
                    subRecord.deleteRecord();
                }
                
                record.deleteRecord();
            }
            
            session.commitAndDetachDataSet();
            session.close();
        }

        @Override
        public String getFeatureKey() {
            return "remove-editable-always-schedule";
        }

        @Override
        public InternalDBFlavor dbFlavor() {
            return InternalDBFlavor.TEMP_UPG_REQUIRED;
        }
    };
    

}
