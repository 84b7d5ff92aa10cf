/*
 * Registers the REMOTE journal type. It names the RemoteJournalRecord settings schema, builds a
 * RemoteAlarmJournal from a common record plus its matching remote record, and supplies a two-step
 * configuration UI. The first panel picks a gateway from the gateway network. Picking one replaces
 * that panel with one that lists the gateway's alarm journals and, on edit, writes the chosen
 * server and journal name into the remote record.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalRecord;
import com.garvozo.ignition.gateway.alarming.config.RemoteJournalRecord;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalService;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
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

/**
 * A {@link AlarmJournalType} representing a remote alarm journal, relaying data over the Gateway Network.
 */
public class RemoteJournalType extends AbstractJournalType {

    public static final String TYPE = "REMOTE";

    RemoteJournalType() {
        super(TYPE);
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return RemoteJournalRecord.META;
    }

    @Override
    AlarmJournal createAlarmJournal(GatewayContext context, AlarmJournalRecord settings) {

        // The remote record is found by the common record's id, so the two records share an id. A
        // missing remote record stops creation with an IllegalArgumentException.
        RemoteJournalRecord journalRecord = context.getPersistenceInterface().find(RemoteJournalRecord.META, settings.getId());
        if (journalRecord == null) {
            throw new IllegalArgumentException("Unable to find journal record meta");
        }

        return new RemoteAlarmJournal(context, settings, journalRecord);
    }

    @Override
    public ConfigPanel newRecordConfigPanel(
        final PersistentRecord[] records,
        final IConfigPage configPage,
        final ConfigPanel parentPanel) {
        // The panel returned by the superclass call is discarded; only the gateway choice panel
        // below is shown.
        super.newRecordConfigPanel(records, configPage, parentPanel);

        return new RemoteGatewayChoicePanel(IgnitionGateway.get().getGatewayAreaNetworkManager(), records, configPage, parentPanel) {
            protected void onGatewaySelected(ServerId gateway) {
                // The selected gateway is carried into the next panel, which then offers only the
                // journals on that gateway.
                configPage.setConfigPanel(new RemoteAlarmJournalChoicePanel(IgnitionGateway.get().getGatewayAreaNetworkManager(), records, configPage, parentPanel, gateway));
            }
        };
    }

    private static class RemoteAlarmJournalChoicePanel extends RemoteConfigItemChoicePanel<RemoteJournalRecord> {

        RemoteAlarmJournalChoicePanel(
            GatewayNetworkManager mgr,
            PersistentRecord[] records,
            IConfigPage configPage,
            ConfigPanel parentPanel,
            ServerId gateway) {
            super(mgr, "RemoteProfileChoicePanel", records, configPage, parentPanel, gateway);
        }

        protected List<String> getChoices(@Nullable ServerId serverId) {

            // Browsing happens only for a non-null server that is Connected. Otherwise the list is
            // empty and a debug message gives the reason.
            if (serverId != null && manager.getServerState(serverId) == ServerState.Connected) {

                JournalService svc = manager.getServiceManager()
                    .getService(serverId, JournalService.class)
                    .get();

                return svc.getAlarmJournals();
            } else {
                log().debug(String.format("Will not try to browse remote alarm journal on '%s', the server is either not defined or not connected.", serverId));
                return Collections.emptyList();
            }
        }

        @Override
        protected void recordEditCallback(
            @Nonnull RemoteJournalRecord childRecord,
            @Nullable ServerId serverId,
            @Nonnull String name) {
            // A null server is stored as an empty string rather than null, and the journal name is
            // stored exactly as chosen.
            childRecord.setTargetServer(serverId == null ? "" : serverId.getServerName());
            childRecord.setTargetJournal(name);
        }
    }

}
