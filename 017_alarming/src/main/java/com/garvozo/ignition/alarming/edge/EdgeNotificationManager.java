package com.garvozo.ignition.alarming.edge;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.distributed.client.RemoteNotificationSettingsRecord;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManagerImpl;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.notification.email.OneWayNotificationSettingsRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import fenmevik.dataset.SQuery;

/**
 * Alarm notification manager that makes sure two fixed profiles exist on startup: a one-way email
 * profile and a remote notification profile, looked up by the names below.
 */
public class EdgeNotificationManager extends AlarmNotificationManagerImpl {
    /**
     * Profile name used as the lookup key by both this class and the config routes; renaming it
     * makes a new profile on next setup and leaves the old one orphaned.
     */
    public static final String EDGE_NOTIFICATION_PROFILE_NAME = "EdgeEmailNotification";
    public static final String EDGE_REMOTE_PROFILE_NAME = "EdgeRemoteNotification";


    @Override
    public void setup(AlarmNotificationContext alarmContext) throws Exception {
        // The base setup runs first, before the lookups and inserts below.
        super.setup(alarmContext);

        GatewayContext context = alarmContext.getGatewayContext();
        PersistenceInterface persistence = context.getPersistenceInterface();

        AlarmNotificationProfileRecord profileRec =
                persistence.queryOne(new SQuery<>(AlarmNotificationProfileRecord.META)
                                             .eq(AlarmNotificationProfileRecord.Name, EDGE_NOTIFICATION_PROFILE_NAME));

        // Only created when no profile with this name exists, so repeated startups do not add
        // duplicates.
        if (profileRec == null) {
            setupEdgeNotificationProfile(context, persistence);
        }

        // Checked independently of the email profile, so each profile is created on its own if
        // missing.
        profileRec = persistence.queryOne(new SQuery<>(AlarmNotificationProfileRecord.META)
                                                  .eq(AlarmNotificationProfileRecord.Name, EDGE_REMOTE_PROFILE_NAME));
        if (profileRec == null) {
            setupRemoteProfile(context, persistence);
        }
    }

    /**
     * Creates the email profile record and its settings record, linked by the profile id. Any
     * failure is logged and swallowed so setup continues.
     */
    private void setupEdgeNotificationProfile(GatewayContext context, PersistenceInterface pi) {
        try {
            Logger.getLogger(EdgeNotificationManager.class.getName()).info("Creating default Edge notification profile.");

            AlarmNotificationProfileRecord profileRec = pi.createNew(AlarmNotificationProfileRecord.META);
            long profileId = context.getLocalDBInterface().getSeq(AlarmNotificationProfileRecord.Id.getSeqName());

            profileRec.setLong(AlarmNotificationProfileRecord.Id, profileId);
            profileRec.setString(AlarmNotificationProfileRecord.Name, EDGE_NOTIFICATION_PROFILE_NAME);
            profileRec.setString(AlarmNotificationProfileRecord.Type, "OneWayNotificationProfileType");
            // Created disabled, so it sends nothing until it is enabled from the config page.
            profileRec.setBoolean(AlarmNotificationProfileRecord.Enabled, false);

            // The profile row is written before the settings row that refers to its id.
            context.getSchemaUpdater().ensureRecordExists(profileRec);

            OneWayNotificationSettingsRecord settingsRec = pi.createNew(OneWayNotificationSettingsRecord.META);
            long settingsId = context.getLocalDBInterface().getSeq(OneWayNotificationSettingsRecord.Id.getSeqName());

            settingsRec.setLong(OneWayNotificationSettingsRecord.Id, settingsId);
            settingsRec.setLong(OneWayNotificationSettingsRecord.ProfileId, profileId);
            context.getSchemaUpdater().ensureRecordExists(settingsRec);

        } catch (Exception e) {
            Logger.getLogger(EdgeNotificationManager.class.getName())
                  .log(Level.WARNING, "Error occured creating default Edge notification profile: ", e);
        }

    }

    /**
     * Same pattern as the email profile, but with remote settings; failures are logged and not
     * rethrown.
     */
    private void setupRemoteProfile(GatewayContext context, PersistenceInterface pi) {
        try {
            AlarmNotificationProfileRecord profileRec = pi.createNew(AlarmNotificationProfileRecord.META);
            long profileId = context.getLocalDBInterface().getSeq(AlarmNotificationProfileRecord.Id.getSeqName());

            profileRec.setLong(AlarmNotificationProfileRecord.Id, profileId);
            profileRec.setString(AlarmNotificationProfileRecord.Name, EDGE_REMOTE_PROFILE_NAME);
            profileRec.setString(AlarmNotificationProfileRecord.Type, "RemoteNotificationProfileType");
            // Starts disabled, like the email profile.
            profileRec.setBoolean(AlarmNotificationProfileRecord.Enabled, false);

            context.getSchemaUpdater().ensureRecordExists(profileRec);

            RemoteNotificationSettingsRecord remoteRec = pi.createNew(RemoteNotificationSettingsRecord.META);
            long settingsId = context.getLocalDBInterface().getSeq(RemoteNotificationSettingsRecord.Id.getSeqName());

            remoteRec.setLong(RemoteNotificationSettingsRecord.Id, settingsId);
            remoteRec.setLong(RemoteNotificationSettingsRecord.ProfileId, profileId);
            context.getSchemaUpdater().ensureRecordExists(remoteRec);

        } catch (Exception e) {
            Logger.getLogger(EdgeNotificationManager.class.getName())
                  .log(Level.WARNING, "Error occured creating Edge remote notification profile: ", e);
        }
    }
}
