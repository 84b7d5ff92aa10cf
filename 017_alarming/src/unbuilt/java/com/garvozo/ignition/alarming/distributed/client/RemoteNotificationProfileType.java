/*
 * Registers a notification profile type whose profiles are tied to a named profile on another
 * gateway. createNewProfile looks up the settings record for a profile record and wraps both in a
 * RemoteAlarmNotificationProvider. Configuration takes two steps. A gateway choice panel comes
 * first. Once a gateway is picked, it is replaced by a panel that lists that gateway's profiles
 * through AlarmNotificationService and writes the chosen server and profile into the settings
 * record.
 */
package com.garvozo.ignition.alarming.distributed.client;

import com.garvozo.ignition.alarming.distributed.common.AlarmNotificationService;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileType;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RemoteConfigItemChoicePanel;
import com.garvozo.ignition.gateway.web.components.RemoteGatewayChoicePanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RemoteNotificationProfileType extends AlarmNotificationProfileType {
    public static final String TYPE_ID = "RemoteNotificationProfileType";

    /**
     * Holds the context whose gateway network manager both config panels use; transient keeps it
     * out of Java serialization.
     */
    private transient GatewayContext context;

    public RemoteNotificationProfileType(GatewayContext context) {
        // The name and description keys are built from TYPE_ID, for example
        // alarm.RemoteNotificationProfileType.Name.
        super(TYPE_ID, "alarm." + TYPE_ID + ".Name", "alarm." + TYPE_ID + ".Desc");
        this.context = context;
    }

    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return RemoteNotificationSettingsRecord.META;
    }

    public AlarmNotificationProfile createNewProfile(GatewayContext context, AlarmNotificationProfileRecord profileRecord) throws Exception {
        // The cast expects the record type given by getSettingsRecordType; when no record is
        // found, profile creation fails with the profile record's id in the message.
        RemoteNotificationSettingsRecord settingsRecord = (RemoteNotificationSettingsRecord) this.findProfileSettingsRecord(context, profileRecord);
        if (settingsRecord == null) {
            throw new Exception("No settings record found for AlarmNotificationProfileRecord with Id=" + profileRecord.getId() + ".");
        } else {
            return new RemoteAlarmNotificationProvider(context, profileRecord, settingsRecord);
        }
    }

    /**
     * The same records, page and parent are handed on to the second panel, so the gateway choice
     * leads into editing the same records.
     */
    public ConfigPanel newRecordConfigPanel(final PersistentRecord[] records, final IConfigPage configPage, final ConfigPanel parentPanel) {
        return new RemoteGatewayChoicePanel(context.getGatewayAreaNetworkManager(), records, configPage, parentPanel) {
            @Override
            protected void onGatewaySelected(ServerId gateway) {
                configPage.setConfigPanel(new RemoteNotificationProfileChoicePanel(records, configPage, parentPanel, gateway));
            }
        };
    }

    /**
     * Inner class, so it reaches the enclosing type's context to get the network manager.
     */
    private class RemoteNotificationProfileChoicePanel extends RemoteConfigItemChoicePanel<RemoteNotificationSettingsRecord> {

        RemoteNotificationProfileChoicePanel(PersistentRecord[] records, IConfigPage configPage, ConfigPanel parentPanel, ServerId gateway) {
            super(
                RemoteNotificationProfileType.this.context.getGatewayAreaNetworkManager(),
                "RemoteProfileChoicePanel", records, configPage, parentPanel, gateway);
        }

        @Override
        protected List<String> getChoices(@Nullable ServerId serverId) {
            // A null or disconnected server yields an empty list instead of a service call, with a
            // debug log line.
            if (serverId == null || manager.getServerState(serverId) != ServerState.Connected) {
                log().debug(String.format("Will not try to browse remote notification profiles on '%s', the server is either not defined or not connected.", serverId));
                return Collections.emptyList();
            }
            AlarmNotificationService svc = manager.getServiceManager().getService(serverId, AlarmNotificationService.class).get();
            return svc.getAvailableProfiles();
        }

        @Override
        protected void recordEditCallback(@Nonnull RemoteNotificationSettingsRecord childRecord, @Nullable ServerId serverId, @Nonnull String selection) {
            // A null server is stored as an empty string, so the server name is always written
            // along with the target profile.
            childRecord.setServer(serverId == null ? "" : serverId.getServerName());
            childRecord.setTargetProfile(selection);
        }
    }
}
