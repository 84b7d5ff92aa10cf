/*
 * Stores one recipient email address for a basic email notification profile as a row in the
 * "AlertNotificationProfileProperties_Basic_EmailAddresses" table, linked to its profile through
 * ProfileId. A profile can own any number of these rows. BasicEmailAlertNotificationProfile reads
 * them by ProfileId to build its recipient list, and BasicEmailAlertNotificationProfileType
 * deletes them by ProfileId when the profile is destroyed.
 */
package com.garvozo.ignition.gateway.alert.notification;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class BasicEmailAlertNotificationProfileAddressesProperties extends PersistentRecord {

    public static final RecordMeta<BasicEmailAlertNotificationProfileAddressesProperties> META = new RecordMeta<BasicEmailAlertNotificationProfileAddressesProperties>(BasicEmailAlertNotificationProfileAddressesProperties.class,"AlertNotificationProfileProperties_Basic_EmailAddresses");
    /**
     * Each address row has its own identity key, so one profile can hold several addresses; the
     * settings record, by contrast, is keyed on ProfileId itself.
     */
    public static final IdentityField Id = new IdentityField(META);
    public static final LongField ProfileId = new LongField(META,"ProfileId");
    /**
     * The Profile reference resolves through the ProfileId column, so queries filter on ProfileId
     * to find all addresses of one profile.
     */
    public static final ReferenceField<AlertNotificationProfileRecord> Profile = new ReferenceField<AlertNotificationProfileRecord>(META,AlertNotificationProfileRecord.META,"Profile",ProfileId);
    /**
     * Flagged SMANDATORY, so every stored row carries an address string.
     */
    public static final StringField EmailAddress = new StringField(META, "EmailAddress", SFieldFlags.SMANDATORY);

    @Override
    public RecordMeta<BasicEmailAlertNotificationProfileAddressesProperties> getMeta() {
        return META;
    }

    public String getEmailAddress() {
        return getString(EmailAddress);
    }

    public Long getId() {
        return getLong(Id);
    }

    public Long getProfileId() {
        return getLong(ProfileId);
    }
}
