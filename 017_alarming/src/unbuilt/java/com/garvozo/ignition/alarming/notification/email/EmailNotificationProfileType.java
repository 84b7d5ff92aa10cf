/*
 * Describes the email notification profile type: a fixed type id, localization keys for its name
 * and description, and the email settings record meta as its settings type. Its factory method
 * looks up the email settings for a profile record and pairs the two into an
 * EmailNotificationProfile.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileType;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class EmailNotificationProfileType extends AlarmNotificationProfileType {
    
    /**
     * The id passed to the base constructor together with the name and description keys.
     */
    public static final String TYPE_ID = "EmailNotificationProfileType";

    public EmailNotificationProfileType() {
        super(TYPE_ID, "EmailNotification.EmailNotificationProfileType.Name", "EmailNotification.EmailNotificationProfileType.Description");
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return EmailNotificationSettingsRecord.META;
    }

    @Override
    public AlarmNotificationProfile createNewProfile(GatewayContext context, AlarmNotificationProfileRecord profileRecord) throws Exception {
        // The cast relies on the lookup returning an email settings record for this type; a null
        // result is handled just below.
        EmailNotificationSettingsRecord settingsRecord = (EmailNotificationSettingsRecord) findProfileSettingsRecord(context, profileRecord);
        if (settingsRecord == null) {
            // Missing settings make profile creation fail with the profile record's id in the
            // message, so a profile is never built without settings.
            throw new Exception("No EmailNotificationSettingsRecord found for AlarmNotificationProfileRecord with Id=" + profileRecord.getId() + ".");
        }
        return new EmailNotificationProfile(context, profileRecord, settingsRecord);
    }
}
