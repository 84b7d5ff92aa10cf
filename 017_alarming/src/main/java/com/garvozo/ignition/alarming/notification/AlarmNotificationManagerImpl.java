/*
 * Builds the gateway's alarm notification manager with the email, one-way and remote profile
 * types, and prepares its storage when set up. setup runs the base setup first and then starts a
 * fresh shared EmailAckManager. It then creates or updates the tables for the profile record and
 * the three settings records. Last, it applies two schema features under one name: an HSQL-only
 * change that lets three email columns hold nulls, and a conversion of the email password field
 * into its encoded form.
 */
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.alarming.distributed.client.RemoteNotificationProfileExtensionPoint;
import com.garvozo.ignition.alarming.distributed.client.RemoteNotificationSettingsRecord;
import com.garvozo.ignition.alarming.notification.email.EmailAckManager;
import com.garvozo.ignition.alarming.notification.email.EmailNotificationProfileExtensionPoint;
import com.garvozo.ignition.alarming.notification.email.EmailNotificationSettingsRecord;
import com.garvozo.ignition.alarming.notification.email.OneWayNotificationProfileExtensionPoint;
import com.garvozo.ignition.alarming.notification.email.OneWayNotificationSettingsRecord;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.InternalDBFlavor;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * A class responsible for creating, starting, and managing Alarm Notification Profiles.
 */
public class AlarmNotificationManagerImpl extends AbstractNotificationManager {

    /**
     * Supplies the three built-in profile types and hands them to the varargs constructor.
     */
    public AlarmNotificationManagerImpl(GatewayContext context) {
        this(context,
            new EmailNotificationProfileExtensionPoint(),
            new OneWayNotificationProfileExtensionPoint(),
            new RemoteNotificationProfileExtensionPoint());
    }

    /**
     * For managers that offer their own set of profile types.
     */
    protected AlarmNotificationManagerImpl(GatewayContext context, AlarmNotificationProfileExtensionPoint<?>... types) {
        // The base class receives the type list and owns what is done with it.
        super(context, types);
    }

    @Override
    public void setup() throws Exception {
        super.setup();

        // Each call replaces the static instance with a new one bound to this context, and its
        // constructor schedules the orphan cleanup; EmailAckManager.get() returns null until this
        // has run.
        EmailAckManager.initialize(context);

        // Create the tables that back this
        context.getSchemaUpdater().updatePersistentRecords(
                AlarmNotificationProfileRecord.META,
                EmailNotificationSettingsRecord.META,
                OneWayNotificationSettingsRecord.META,
                RemoteNotificationSettingsRecord.META
        );

        // check to see if the HSQLDB email schema needs to be updated
        SchemaFeature update = new SchemaFeature() {
            @Override
            public String getFeatureKey() {
                // Names this feature within the list handed to updateSchema below.
                return "email-settings";
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                // Looks up the upper-case table name in INFORMATION_SCHEMA; when zero rows come
                // back, apply does nothing.
                if (db.runQuery("SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='EMAILNOTIFICATIONSETTINGS'").size() > 0) {
                    // table exists
                    db.runUpdateQuery("ALTER TABLE \"EMAILNOTIFICATIONSETTINGS\" ALTER COLUMN \"HOSTNAME\" SET NULL");
                    // A failing ALTER throws SQLException out of apply, so any ALTER after it does
                    // not run.
                    db.runUpdateQuery("ALTER TABLE \"EMAILNOTIFICATIONSETTINGS\" ALTER COLUMN \"PORT\" SET NULL");
                    db.runUpdateQuery("ALTER TABLE \"EMAILNOTIFICATIONSETTINGS\" ALTER COLUMN \"SMTPTIMEOUT\" SET NULL");
                }
            }

            @Override
            public InternalDBFlavor dbFlavor() {
                // Limits the feature to the HSQL flavor, which matches the HSQLDB ALTER COLUMN ...
                // SET NULL syntax used above.
                return InternalDBFlavor.HSQL;
            }
        };


        // Both features are listed under one name, the null change first, then a
        // ConvertStringToEncodedSchemaFeature given the email settings meta with its Password and
        // PasswordE fields.
        context.getSchemaUpdater().updateSchema("ignition.alarmnotificationmanager",
                Arrays.<SchemaFeature>asList(
                        update,
                        new EncodedStringField.ConvertStringToEncodedSchemaFeature(
                                "EmailNotificationSettingsRecord.EncodedPassword",
                                EmailNotificationSettingsRecord.META,
                                EmailNotificationSettingsRecord.Password,
                                EmailNotificationSettingsRecord.PasswordE)
                ));
    }
}
