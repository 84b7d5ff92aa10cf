/*
 * Maps one row of the BASIC_SCHEDULES table, which holds the settings of a basic schedule profile.
 * Its primary key is also the reference to the owning SCHEDULE_PROFILES row, so each profile has
 * at most one row here. The fields cover holiday handling, an all-days time span, a weekday span,
 * per-day enable flags with their own spans, and a repeat on/off cycle with a start date. Defaults
 * turn on AllDays and WeekDays with the span 0:00-24:00, leave each named day off and set Repeat
 * to Off.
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
    public static final RecordMeta<BasicScheduleRecord> META = new RecordMeta<>(
        BasicScheduleRecord.class, "BASIC_SCHEDULES");

    /**
     * Unlike the profile table's IdentityField, this key is a plain LongField, and the Profile
     * reference below is built over it.
     */
    public static final LongField ScheduleProfileId =
        new LongField(META, "ScheduleProfileId", SFieldFlags.SPRIMARY_KEY);

    /**
     * Reference to the owning profile, keyed by ScheduleProfileId, so the link and the primary key
     * are the same column.
     */
    public static final ReferenceField<ScheduleProfileRecord> Profile =
        new ReferenceField<>(META, ScheduleProfileRecord.META,
            "Profile", ScheduleProfileId);

    public static final BooleanField ObserveHolidays =
        new BooleanField(META, "ObserveHolidays")
            .setDefault(true);

    public static final BooleanField AllDays =
        new BooleanField(META, "AllDays")
            .setDefault(true);

    /**
     * Time spans are stored as text in the form start-end with hours and minutes; the default
     * 0:00-24:00 runs from the start of the day to its end.
     */
    public static final StringField AllDayTime =
        new StringField(META, "AllDayTime")
            .setDefault("0:00-24:00");

    public static final BooleanField WeekDays =
        new BooleanField(META, "WeekDays")
            .setDefault(true);

    public static final StringField WeekDayTime =
        new StringField(META, "WeekDayTime")
            .setDefault("0:00-24:00");

    /**
     * Per-day flags all default to false, so a day is selected only once its flag is set; each
     * flag pairs with the matching day's time field below.
     */
    public static final BooleanField Monday =
        new BooleanField(META, "Monday")
            .setDefault(false);

    public static final BooleanField Tuesday =
        new BooleanField(META, "Tuesday")
            .setDefault(false);

    public static final BooleanField Wednesday =
        new BooleanField(META, "Wednesday")
            .setDefault(false);

    public static final BooleanField Thursday =
        new BooleanField(META, "Thursday")
            .setDefault(false);

    public static final BooleanField Friday =
        new BooleanField(META, "Friday")
            .setDefault(false);

    public static final BooleanField Saturday =
        new BooleanField(META, "Saturday")
            .setDefault(false);

    public static final BooleanField Sunday =
        new BooleanField(META, "Sunday")
            .setDefault(false);

    public static final StringField MondayTime =
        new StringField(META, "MondayTime")
            .setDefault("0:00-24:00");

    public static final StringField TuesdayTime =
        new StringField(META, "TuesdayTime")
            .setDefault("0:00-24:00");

    public static final StringField WednesdayTime =
        new StringField(META, "WednesdayTime")
            .setDefault("0:00-24:00");

    public static final StringField ThursdayTime =
        new StringField(META, "ThursdayTime")
            .setDefault("0:00-24:00");

    public static final StringField FridayTime =
        new StringField(META, "FridayTime")
            .setDefault("0:00-24:00");

    public static final StringField SaturdayTime =
        new StringField(META, "SaturdayTime")
            .setDefault("0:00-24:00");

    public static final StringField SundayTime =
        new StringField(META, "SundayTime")
            .setDefault("0:00-24:00");

    /**
     * Stored in the column RepeatMode even though the field is called Repeat, so anything working
     * at the column level must use that name.
     */
    public static final EnumField<ScheduleRepeatStyle> Repeat =
        new EnumField<>(META, "RepeatMode", ScheduleRepeatStyle.class)
            .setDefault(ScheduleRepeatStyle.Off);

    /**
     * RepeatOn and RepeatOff hold the counts for the two parts of the repeat cycle, and both
     * default to 1.
     */
    public static final IntField RepeatOn =
        new IntField(META, "RepeatOn")
            .setDefault(1);

    public static final IntField RepeatOff =
        new IntField(META, "RepeatOff")
            .setDefault(1);

    /**
     * Has no default, unlike the other settings fields in this record.
     */
    public static final DateField StartingAt =
        new DateField(META, "StartingAt");

    /**
     * Ties each instance to the BASIC_SCHEDULES metadata declared above.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
