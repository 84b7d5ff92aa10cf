/*
 * Database record for one-way notification settings in the local persistence layer, marked
 * deprecated. The static field descriptors define its columns, and each one is registered against
 * META. Profile and Roster are reference fields backed by the ProfileId and RosterId key columns.
 * The instance getters read this row's values through the PersistentRecord accessors, and the
 * roster name needs an extra read-only lookup.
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
    /**
     * Binds the class to the "OneWayNotificationSettings" table. It must be declared before the
     * fields below, since static initialization runs in order and each field takes META as an
     * argument.
     */
    public static final RecordMeta<OneWayNotificationSettingsRecord> META =
        new RecordMeta<>(OneWayNotificationSettingsRecord.class, "OneWayNotificationSettings");

    public static final IdentityField Id = new IdentityField(META);

    public static final LongField ProfileId = new LongField(META, "ProfileId");
    /**
     * Pairs the ProfileId key column with AlarmNotificationProfileRecord, so the profile row can
     * be resolved from the stored id.
     */
    public static final ReferenceField<AlarmNotificationProfileRecord> Profile = new ReferenceField<>(META, AlarmNotificationProfileRecord.META, "Profile", ProfileId);

    public static final StringField EmailProfile = new StringField(META, "EmailProfile");

    public static final LongField RosterId = new LongField(META, "RosterId");
    public static final ReferenceField<RosterRecord> Roster = new ReferenceField<>(META, RosterRecord.META, "Roster", RosterId);

    public static final StringField FromAddress = new StringField(META, "FromAddress");

    /**
     * Unless stored otherwise, the priority range defaults from Low up to AlarmPriority.highest(),
     * which covers every priority.
     */
    public static final EnumField<AlarmPriority> MinPriority = new EnumField(META, "MinPriority", AlarmPriority.class).setDefault(AlarmPriority.Low);
    public static final EnumField<AlarmPriority> MaxPriority = new EnumField(META, "MaxPriority", AlarmPriority.class).setDefault(AlarmPriority.highest());

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getRosterName() {
        // Follows the RosterId reference in read-only mode and returns null rather than failing
        // when no roster row is found.
        RosterRecord roster = findReference(Roster, SQueryMode.SREAD_ONLY);
        return roster == null ? null : roster.getName();
    }

    public String getEmailProfile() {
        return this.getString(EmailProfile);
    }

    public AlarmPriority getMinPriority() {
        return this.getEnum(MinPriority);
    }

    public AlarmPriority getMaxPriority() {
        return this.getEnum(MaxPriority);
    }

    public String getFromAddress() {
        return this.getString(FromAddress);
    }
}
