/*
 * Registers the one-way email profile type under TYPE_ID with bundle keys for its display name and
 * description. It names OneWayNotificationSettingsRecord as its settings schema and builds a
 * OneWayNotificationProfile from a profile record plus its matching settings record.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileType;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

public class OneWayNotificationProfileType extends AlarmNotificationProfileType {

    public static final String TYPE_ID = "OneWayNotificationProfileType";

    public OneWayNotificationProfileType() {
        super(
                TYPE_ID,
                "EmailNotification.OneWayNotificationProfileType.Name",
                "EmailNotification.OneWayNotificationProfileType.Description");
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return OneWayNotificationSettingsRecord.META;
    }

    @Override
    public AlarmNotificationProfile createNewProfile(GatewayContext context, AlarmNotificationProfileRecord profileRecord) throws Exception {
        // The settings record is required: a missing one throws, with the profile record's id in
        // the message, instead of creating a profile with null settings.
        OneWayNotificationSettingsRecord settingsRecord = (OneWayNotificationSettingsRecord) findProfileSettingsRecord(context, profileRecord);
        if (settingsRecord == null) {
            throw new Exception("No OneWayNotificationSettingsRecord found for AlarmNotificationProfileRecord with Id="
                    + profileRecord.getId() + ".");
        }
        return new OneWayNotificationProfile(context, profileRecord, settingsRecord);
    }
}
