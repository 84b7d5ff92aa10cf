/*
 * Declares the columns of the older local-database record that stored one-way email settings, now
 * marked deprecated. A profile id and a roster id back reference fields to the notification
 * profile and roster records. The email profile name, sender and a priority range are also stored.
 * The getters read these columns, and the roster name is resolved through its reference.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.roster.RosterRecord;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SQueryMode;

@Deprecated(since = "8.3.0")
public class OneWayNotificationSettingsRecord extends PersistentRecord {

    public static final RecordMeta<OneWayNotificationSettingsRecord> META =
        new RecordMeta<>(OneWayNotificationSettingsRecord.class, "OneWayNotificationSettings");

    public static final IdentityField Id = new IdentityField(META);

    public static final LongField ProfileId = new LongField(META, "ProfileId");

    public static final ReferenceField<AlarmNotificationProfileRecord> Profile = new ReferenceField<>(
        META, AlarmNotificationProfileRecord.META, "Profile", ProfileId
    );

    /**
     * Replaced by the EmailProfile name column and kept only so existing rows still map.
     */
    @Deprecated
    public static final LongField SmtpProfileId = new LongField(META, "SmtpProfileId");

    public static final StringField EmailProfile = new StringField(META, "EmailProfile");

    public static final LongField RosterId = new LongField(META, "RosterId");

    public static final ReferenceField<RosterRecord> Roster = new ReferenceField<>(
        META, RosterRecord.META, "Roster", RosterId
    );

    public static final StringField FromAddress = new StringField(META, "FromAddress");

    /**
     * When no values are stored, the range runs from Low up to the highest priority, covering
     * every alarm.
     */
    public static final EnumField<AlarmPriority> MinPriority = new EnumField<>(
        META, "MinPriority", AlarmPriority.class).setDefault(AlarmPriority.Low);

    public static final EnumField<AlarmPriority> MaxPriority = new EnumField<>(
        META, "MaxPriority", AlarmPriority.class).setDefault(AlarmPriority.highest());

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Resolves the roster reference read-only and returns null when the record has no roster.
     */
    public String getRosterName() {
        RosterRecord roster = findReference(Roster, SQueryMode.SREAD_ONLY);

        return roster == null ? null : roster.getName();
    }

    public String getEmailProfile() {
        return getString(EmailProfile);
    }

    public AlarmPriority getMinPriority() {
        return getEnum(MinPriority);
    }

    public AlarmPriority getMaxPriority() {
        return getEnum(MaxPriority);
    }

    public String getFromAddress() {
        return getString(FromAddress);
    }

}
