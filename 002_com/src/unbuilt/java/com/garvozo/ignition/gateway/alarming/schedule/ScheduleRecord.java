/*
 * Declares the persisted schedule table: a unique mandatory name, an optional description, a
 * holiday flag, time-range strings for all days, for weekdays and for each single day, and repeat
 * settings. Every field is a static column descriptor bound to META, and getMeta returns that same
 * metadata so the persistence layer can map rows to instances.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.common.user.schedule.ScheduleRepeatStyle;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.DateField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * Persistent record for schedules.
 */
public class ScheduleRecord extends PersistentRecord {

    /**
     * Declared first because each field below passes it to its constructor, and static
     * initializers run from top to bottom.
     */
    public static final RecordMeta<ScheduleRecord> META = new RecordMeta<ScheduleRecord>(ScheduleRecord.class, "SCHEDULES");

    public static final IdentityField ID = new IdentityField(META);
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);
    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE);
    public static final BooleanField ObserveHolidays = new BooleanField(META, "ObserveHolidays").setDefault(true);
    
    /**
     * AllDays and WeekDays default to true, while each single-day flag below defaults to false, so
     * a new row starts with only the broad groups switched on.
     */
    public static final BooleanField AllDays = new BooleanField(META, "AllDays").setDefault(true);
    /**
     * Time ranges are stored as text, and every one of them defaults to the full day, 0:00-24:00.
     */
    public static final StringField AllDayTime = new StringField(META, "AllDayTime").setDefault("0:00-24:00");
    public static final BooleanField WeekDays = new BooleanField(META, "WeekDays").setDefault(true);
    public static final StringField WeekDayTime = new StringField(META, "WeekDayTime").setDefault("0:00-24:00");
    
    public static final BooleanField Monday = new BooleanField(META, "Monday").setDefault(false);
    public static final BooleanField Tuesday = new BooleanField(META, "Tuesday").setDefault(false);
    public static final BooleanField Wednesday = new BooleanField(META, "Wednesday").setDefault(false);
    public static final BooleanField Thursday = new BooleanField(META, "Thursday").setDefault(false);
    public static final BooleanField Friday = new BooleanField(META, "Friday").setDefault(false);
    public static final BooleanField Saturday = new BooleanField(META, "Saturday").setDefault(false);
    public static final BooleanField Sunday = new BooleanField(META, "Sunday").setDefault(false);
    
    public static final StringField MondayTime = new StringField(META, "MondayTime").setDefault("0:00-24:00");
    public static final StringField TuesdayTime = new StringField(META, "TuesdayTime").setDefault("0:00-24:00");
    public static final StringField WednesdayTime = new StringField(META, "WednesdayTime").setDefault("0:00-24:00");
    public static final StringField ThursdayTime = new StringField(META, "ThursdayTime").setDefault("0:00-24:00");
    public static final StringField FridayTime = new StringField(META, "FridayTime").setDefault("0:00-24:00");
    public static final StringField SaturdayTime = new StringField(META, "SaturdayTime").setDefault("0:00-24:00");
    public static final StringField SundayTime = new StringField(META, "SundayTime").setDefault("0:00-24:00");
    
    /**
     * The Java name is Repeat but the stored column is RepeatMode, so code that works with column
     * names must use the latter; the value defaults to Off.
     */
    public static final EnumField<ScheduleRepeatStyle> Repeat = new EnumField<ScheduleRepeatStyle>(META, "RepeatMode",
            ScheduleRepeatStyle.class).setDefault(ScheduleRepeatStyle.Off);
    /**
     * RepeatOn and RepeatOff both default to 1.
     */
    public static final IntField RepeatOn = new IntField(META, "RepeatOn").setDefault(1);
    public static final IntField RepeatOff = new IntField(META, "RepeatOff").setDefault(1);
    /**
     * Unlike the repeat fields above it, this one has no default.
     */
    public static final DateField StartingAt = new DateField(META, "StartingAt");

    
    public ScheduleRecord() {
        
    }


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
