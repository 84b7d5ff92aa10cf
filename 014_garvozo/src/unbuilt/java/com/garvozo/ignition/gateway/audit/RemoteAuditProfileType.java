/*
 * Defines the "REMOTE" audit profile type. It builds RemoteAuditProfile instances from stored
 * RemoteAuditProfileProperties and supplies the configuration flow for new profiles. That flow
 * first shows a panel for choosing a remote gateway. It then shows a panel listing that gateway's
 * audit profiles, whose callback writes the chosen server and profile into the properties record.
 * Finally it opens the audit record edit form.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.records.RemoteAuditProfileProperties;
import com.garvozo.ignition.gateway.audit.remote.AuditService;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RemoteConfigItemChoicePanel;
import com.garvozo.ignition.gateway.web.components.RemoteGatewayChoicePanel;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.pages.config.AuditPage;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RemoteAuditProfileType extends AuditProfileType {
    RemoteAuditProfileType() {
        super("REMOTE");
    }

    @Override
    public AuditProfile createNewProfile(AuditProfileRecord profile, GatewayContext context) {
        // The settings record is looked up by the profile record's id.
        RemoteAuditProfileProperties props = context.getPersistenceInterface()
                                                    .find(RemoteAuditProfileProperties.META, profile.getId());
        // Fails fast with the profile name, rather than building a profile from missing settings.
        if (props == null) {
            throw new NullPointerException("No properties found for audit profile: " + profile.getName());
        }
        return new RemoteAuditProfile(context, profile.getName(), props);
    }

    @Override
    public @Nullable RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return RemoteAuditProfileProperties.META;
    }

    @Override
    public ConfigPanel newRecordConfigPanel(PersistentRecord[] records, IConfigPage configPage,
                                            ConfigPanel parentPanel) {
        // The panel built by the superclass is discarded; only the gateway choice panel below is
        // returned.
        super.newRecordConfigPanel(records, configPage, parentPanel);

        return new RemoteGatewayChoicePanel(IgnitionGateway.get().getGatewayAreaNetworkManager(),
                                            records, configPage, parentPanel) {
            @Override
            protected void onGatewaySelected(ServerId gateway) {

                // Choosing a gateway swaps in a second panel that lists the audit profiles on that
                // gateway.
                configPage.setConfigPanel(new RemoteAuditProfileChoicePanel(
                    IgnitionGateway.get().getGatewayAreaNetworkManager(),
                    records, configPage, parentPanel, gateway));
            }

            @Override
            protected void goToEditForm(PersistentRecord[] records) {
                // The title takes its meta from records[1], so the array must hold at least two
                // records.
                configPage.setConfigPanel(new AuditPage.AuditRecordEditForm(
                    configPage, parentPanel,
                    new RecordTypeNameModel(records[1].getMeta(), "RecordActionTable.NewRecordAction.PanelTitle"),
                    records));
            }
        };
    }

    private static class RemoteAuditProfileChoicePanel extends RemoteConfigItemChoicePanel<RemoteAuditProfileProperties> {
        RemoteAuditProfileChoicePanel(GatewayNetworkManager mgr,
                                      PersistentRecord[] records,
                                      IConfigPage configPage, ConfigPanel parentPanel, ServerId gateway) {
            super(mgr, "RemoteProfileChoicePanel", records, configPage, parentPanel, gateway);
        }

        @Override
        protected List<String> getChoices(@Nullable ServerId serverId) {
            // Remote profiles are listed only for a known, connected server; otherwise the list is
            // empty and no choices are shown.
            if (serverId != null && manager.getServerState(serverId) == ServerState.Connected) {
                AuditService svc = manager.getServiceManager().getService(serverId, AuditService.class).get();
                return svc.getAvailableAuditProfiles();
            } else {
                log().debug(String.format("Will not try to browse remote audit profiles on '%s', the " +
                                              "server is either not defined or not connected.", serverId));
                return Collections.emptyList();
            }
        }

        @Override
        protected void recordEditCallback(@Nonnull RemoteAuditProfileProperties childRecord,
                                          @Nullable ServerId serverId, @Nonnull String selection) {
            // A null server is stored as an empty target system, and the selected profile name
            // becomes the target profile.
            childRecord.setTargetSystem(serverId == null ? "" : serverId.getServerName());
            childRecord.setTargetProfile(selection);
        }

        @Override
        protected void goToEditForm(PersistentRecord[] records) {
            // Opens the same edit form as the gateway panel, once a profile has been chosen.
            configPage.setConfigPanel(new AuditPage.AuditRecordEditForm(
                configPage, parentPanel,
                new RecordTypeNameModel(records[1].getMeta(), "RecordActionTable.NewRecordAction.PanelTitle"),
                records));
        }
    }
}
