/*
 * Registers the remote tag provider type and builds both its providers and its config screens.
 * createNewProvider finds the settings record for a general profile. It passes that record and the
 * profile name to the RemoteGatewayTagManager singleton, which chooses the gateway object.
 * Configuration takes two steps: a gateway choice panel, then a provider choice panel for the
 * selected gateway, whose callback writes the server and provider names into the settings record.
 */
package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.distributed.TagProviderService;
import com.garvozo.ignition.gateway.tags.api.TagProviderExtensionPointType;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RemoteConfigItemChoicePanel;
import com.garvozo.ignition.gateway.web.components.RemoteGatewayChoicePanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class RemoteTagProviderType extends TagProviderExtensionPointType {

	public RemoteTagProviderType() {
		super("gantagprovider",
		      "Remote Tag Provider (Gateway Network)",
		      "Creates a link to a tag provider on a different system through the Gateway Network.");
	}

	@Override
	public GatewayTagProvider createNewProvider(GatewayContext context, TagProviderSettingsRecord settings) throws Exception {
		// The cast relies on the found record being of the type that getSettingsRecordType
		// declares.
		RemoteTagProviderSettings rtpSettings = (RemoteTagProviderSettings)findProfileSettingsRecord(context, settings);
		return RemoteGatewayTagManager.get().create(context, settings.getName(), rtpSettings);
	}

	@Override
	public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
		return RemoteTagProviderSettings.META;
	}

	@Override
	public ConfigPanel newRecordConfigPanel(PersistentRecord[] records, IConfigPage configPage, ConfigPanel parentPanel) {
		return new RemoteGatewayChoicePanel(IgnitionGateway.get().getGatewayAreaNetworkManager(), records, configPage, parentPanel) {
			// Replaces the current panel with the provider list for the chosen gateway.
			protected void onGatewaySelected(ServerId gateway) {
				configPage.setConfigPanel(new RemoteTagProviderChoicePanel(records, configPage, parentPanel, gateway));
			}
		};
	}

	private static class RemoteTagProviderChoicePanel extends RemoteConfigItemChoicePanel<RemoteTagProviderSettings> {

		RemoteTagProviderChoicePanel(PersistentRecord[] records, IConfigPage configPage, ConfigPanel parentPanel, ServerId gateway) {
			super(IgnitionGateway.get().getGatewayAreaNetworkManager(), "RemoteProviderChoicePanel", records, configPage, parentPanel, gateway);
		}

		/**
		 * Lists providers only for a connected server. For any other server it returns an empty
		 * list, so the form offers no choices instead of querying a gateway that cannot be
		 * reached. The listing uses the older TagProviderService.
		 */
		protected List<String> getChoices(ServerId server) {
			if (server == null || manager.getServerState(server) != ServerState.Connected) {
				log().debug(String.format("Will not try to browse remote tag providers on '%s', the server is either not defined or not connected.", server));
				return Collections.emptyList();
			}

			TagProviderService svc = manager.getServiceManager().getService(server, TagProviderService.class).get();
			return svc.getProviders();
		}

		@Override
		protected void recordEditCallback(@Nonnull RemoteTagProviderSettings childRecord, ServerId serverId, @Nonnull String selection) {
			// A null server id is stored as an empty name, which RemoteGatewayTagManager treats as
			// blank and sends to the shared gateway.
			childRecord.setServer(serverId == null ? "" : serverId.getServerName());
			childRecord.setProvider(selection);
		}
	}
}
