/*
 * Maps one row of the SCHEDULES table, holding a schedule's name, type and description together
 * with all of its basic weekly settings. Each static field registers a column on META when the
 * class loads, and most carry a default for rows that never set them. The static block and getType
 * are the only behaviour beyond the column definitions.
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

@Deprecated
public class ScheduleRecord extends PersistentRecord {

    /**
     * META must be declared before the other fields, because Java runs static initialisers in
     * textual order and every field below is built against it; if it came later they would receive
     * null.
     */
    public static final RecordMeta<ScheduleRecord> META =
        new RecordMeta<>(ScheduleRecord.class, "SCHEDULES");

    public static final IdentityField ID =
        new IdentityField(META);

    /**
     * Name is mandatory, descriptive and flagged unique, so it serves as the lookup key for a
     * schedule.
     */
    public static final StringField Name =
        new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);

    /**
     * Rows with no stored Type fall back to "basic schedule", both here and in getType.
     */
    public static final StringField Type =
        new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault("basic schedule");

    public static final StringField Description =
        new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE);


    ////////////////////////////
    // Basic Schedule Fields
    ////////////////////////////

    public static final BooleanField ObserveHolidays =
        new BooleanField(META, "ObserveHolidays").setDefault(true);

    /**
     * AllDays and WeekDays default to true, while each single-day flag below defaults to false.
     */
    public static final BooleanField AllDays =
        new BooleanField(META, "AllDays").setDefault(true);

    /**
     * Time ranges are stored as text; the default "0:00-24:00" spans the whole day.
     */
    public static final StringField AllDayTime =
        new StringField(META, "AllDayTime").setDefault("0:00-24:00");

    public static final BooleanField WeekDays =
        new BooleanField(META, "WeekDays").setDefault(true);

    public static final StringField WeekDayTime =
        new StringField(META, "WeekDayTime").setDefault("0:00-24:00");

    public static final BooleanField Monday =
        new BooleanField(META, "Monday").setDefault(false);

    public static final BooleanField Tuesday =
        new BooleanField(META, "Tuesday").setDefault(false);

    public static final BooleanField Wednesday =
        new BooleanField(META, "Wednesday").setDefault(false);

    public static final BooleanField Thursday =
        new BooleanField(META, "Thursday").setDefault(false);

    public static final BooleanField Friday =
        new BooleanField(META, "Friday").setDefault(false);

    public static final BooleanField Saturday =
        new BooleanField(META, "Saturday").setDefault(false);

    public static final BooleanField Sunday =
        new BooleanField(META, "Sunday").setDefault(false);

    public static final StringField MondayTime =
        new StringField(META, "MondayTime").setDefault("0:00-24:00");

    public static final StringField TuesdayTime =
        new StringField(META, "TuesdayTime").setDefault("0:00-24:00");

    public static final StringField WednesdayTime =
        new StringField(META, "WednesdayTime").setDefault("0:00-24:00");

    public static final StringField ThursdayTime =
        new StringField(META, "ThursdayTime").setDefault("0:00-24:00");

    public static final StringField FridayTime =
        new StringField(META, "FridayTime").setDefault("0:00-24:00");

    public static final StringField SaturdayTime =
        new StringField(META, "SaturdayTime").setDefault("0:00-24:00");

    public static final StringField SundayTime =
        new StringField(META, "SundayTime").setDefault("0:00-24:00");

    /**
     * The Java name Repeat maps to the column "RepeatMode"; it defaults to Off, and RepeatOn and
     * RepeatOff each default to 1.
     */
    public static final EnumField<ScheduleRepeatStyle> Repeat =
        new EnumField<>(META, "RepeatMode", ScheduleRepeatStyle.class).setDefault(ScheduleRepeatStyle.Off);
    public static final IntField RepeatOn =
        new IntField(META, "RepeatOn").setDefault(1);
    public static final IntField RepeatOff =
        new IntField(META, "RepeatOff").setDefault(1);
    /**
     * StartingAt is the only schedule setting with no default, so it can be absent on stored rows.
     */
    public static final DateField StartingAt =
        new DateField(META, "StartingAt");


    static {
        // Runs after all the fields above exist and hides Type from the generated form, so users
        // cannot edit it there.
        Type.getFormMeta().setVisible(false);
    }


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * A null stored Type returns the field default, so a row saved without one reports "basic
     * schedule" and callers never receive null.
     */
    public String getType() {
        String value = getString(Type);
        if (value != null) {
            return value;
        } else {
            return Type.getDefault();
        }
    }
}
