/*
 * Persistent settings stored per one-way email profile: a link to the owning profile record,
 * references to an SMTP settings row and a roster, and the priority range used to filter alarms.
 * The two categories group the editable fields into Settings and Criteria, while the Profile link
 * is hidden from the form. Getters return raw ids, the resolved roster name and the two priorities
 * for OneWayNotificationProfile to use.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.roster.RosterRecord;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.smtp.SmtpSettings;

import fenmevik.dataset.SQueryMode;

public class OneWayNotificationSettingsRecord extends PersistentRecord {

    public static final RecordMeta<OneWayNotificationSettingsRecord> META = new
            RecordMeta<>(OneWayNotificationSettingsRecord.class, "OneWayNotificationSettings");

    public static final IdentityField Id = new IdentityField(META);
    /**
     * Each reference field is paired with the LongField that holds its key, so ProfileId,
     * SmtpProfileId and RosterId store the ids that Profile, SmtpProfile and Roster resolve.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId");
    public static final ReferenceField<AlarmNotificationProfileRecord> Profile =
            new ReferenceField<>(META, AlarmNotificationProfileRecord.META, "Profile", ProfileId);
    public static final LongField SmtpProfileId = new LongField(META, "SmtpProfileId");
    public static final ReferenceField<SmtpSettings> SmtpProfile =
            new ReferenceField<>(META, SmtpSettings.META, "SmtpProfile", SmtpProfileId);
    public static final LongField RosterId = new LongField(META, "RosterId");
    public static final ReferenceField<RosterRecord> Roster =
            new ReferenceField<>(META, RosterRecord.META, "Roster", RosterId);
    /**
     * Defaults cover Low through AlarmPriority.highest(); the profile orders the two values before
     * comparing, so saving them swapped still filters correctly.
     */
    public static final EnumField<AlarmPriority> MinPriority = new EnumField<>(META, "MinPriority", AlarmPriority.class)
            .setDefault(AlarmPriority.Low);
    public static final EnumField<AlarmPriority> MaxPriority = new EnumField<>(META, "MaxPriority", AlarmPriority.class)
            .setDefault(AlarmPriority.highest());

    static final Category Settings = new Category("OneWayNotificationSettingsRecord.Category.Settings", 1).include(
            SmtpProfile,
            Roster
    );

    static final Category Criteria = new Category("OneWayNotificationSettingsRecord.Category.Criteria", 2).include(
            MinPriority,
            MaxPriority
    );

    static {
        // Profile is in neither category and is hidden here, which leaves it out of the editable
        // form.
        Profile.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public long getRosterId() {
        return getLong(RosterId);
    }

    /**
     * Resolves the Roster reference read-only; a missing roster yields null, which getUserEmails
     * treats as blank and answers with no recipients.
     */
    public String getRosterName() {
        RosterRecord roster = findReference(Roster, SQueryMode.SREAD_ONLY);
        return roster == null ? null : roster.getName();
    }

    public long getSmtpProfileId() {
        return getLong(SmtpProfileId);
    }

    public AlarmPriority getMinPriority() {
        return getEnum(MinPriority);
    }

    public AlarmPriority getMaxPriority() {
        return getEnum(MaxPriority);
    }
}
