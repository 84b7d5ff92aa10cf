/*
 * Maps the BASIC_SCHEDULES table, which holds the weekly settings of a basic schedule separately
 * from its profile. Name, type and description live in SCHEDULE_PROFILES. Each row is keyed by the
 * id of that profile row, and the Profile reference joins the two. The columns and defaults match
 * the basic section of ScheduleRecord.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.common.user.schedule.ScheduleRepeatStyle;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.DateField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class BasicScheduleRecord extends PersistentRecord {

    /**
     * META must precede every field, since each one registers itself against it during static
     * initialisation.
     */
    public static final RecordMeta<BasicScheduleRecord> META = new RecordMeta<>(BasicScheduleRecord.class,
        "BASIC_SCHEDULES");

    /**
     * The primary key is the profile's id rather than a generated identity, so each profile has at
     * most one row here.
     */
    public static final LongField ScheduleProfileId = new LongField(META, "ScheduleProfileId", SFieldFlags.SPRIMARY_KEY);

    /**
     * Profile resolves ScheduleProfileId to its ScheduleProfileRecord; the form hides it so the
     * link cannot be changed by hand.
     */
    public static final ReferenceField<ScheduleProfileRecord> Profile =
        new ReferenceField<>(META, ScheduleProfileRecord.META, "Profile", ScheduleProfileId);

    public static final BooleanField ObserveHolidays =
        new BooleanField(META, "ObserveHolidays").setDefault(true);

    /**
     * AllDays and WeekDays default to true; each single-day flag below defaults to false.
     */
    public static final BooleanField AllDays =
        new BooleanField(META, "AllDays").setDefault(true);

    /**
     * The "0:00-24:00" default covers the full day for each time range.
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
     * The field Repeat is stored in the column "RepeatMode" and defaults to Off; RepeatOn and
     * RepeatOff both default to 1.
     */
    public static final EnumField<ScheduleRepeatStyle> Repeat =
        new EnumField<>(META, "RepeatMode", ScheduleRepeatStyle.class).setDefault(ScheduleRepeatStyle.Off);

    public static final IntField RepeatOn =
        new IntField(META, "RepeatOn").setDefault(1);

    public static final IntField RepeatOff =
        new IntField(META, "RepeatOff").setDefault(1);

    /**
     * StartingAt has no default, unlike every other schedule setting here.
     */
    public static final DateField StartingAt =
        new DateField(META, "StartingAt");


    static {
        // Hides the profile reference on the form; this can only run once the static fields above
        // have been initialised.
        Profile.getFormMeta().setVisible(false);
    }


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
