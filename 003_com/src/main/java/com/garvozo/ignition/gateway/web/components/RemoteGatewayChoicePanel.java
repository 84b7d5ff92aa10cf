/*
 * Lists the gateway network servers whose ServerId role is Unspecified as radio choices, plus an
 * appended "other" entry. Picking a real server passes its id to the subclass's onGatewaySelected.
 * Picking "other" opens a RecordEditForm on the two records given to the constructor.
 * ServerStatusRenderer supplies the labels, replacing the sentinel's text with localized strings.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.models.IDescriptiveChoiceRenderer;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.RemoteSystemIdURL;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServerStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.AbstractSingleSelectChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.Model;

public abstract class RemoteGatewayChoicePanel extends ConfigPanel {

	/**
	 * Sentinel id returned by the synthetic "other" status; onSubmit and the renderer both test
	 * for it with equals.
	 */
	private static final ServerId OTHER_SERVER_CHOICE = new ServerId("OTHER_CHOICE");

	private IConfigPage configPage;
	private ConfigPanel parentPanel;

	private AbstractSingleSelectChoice<ServerStatus> choice;


	public RemoteGatewayChoicePanel(GatewayNetworkManager mgr,
	                                final PersistentRecord[] records,
	                                IConfigPage configPage,
	                                ConfigPanel parentPanel) {

		super("RemoteGatewayChoicePanel.Title");
		// Two records are expected, and records[1] sets the edit form's title; the assert is only
		// checked when assertions are enabled.
		assert records.length == 2;

		this.configPage = configPage;
		this.parentPanel = parentPanel;

		Form form = new Form("form") {
			protected void onSubmit() {
				ServerStatus server = choice.getModelObject();
				if (OTHER_SERVER_CHOICE.equals(server.getServerId())) {
					// The records are the ones captured at construction, passed on unchanged.
					goToEditForm(records);
				} else {
					onGatewaySelected(server.getServerId());
				}
			}
		};

		// Servers with any role other than Unspecified are left out.
		List<ServerStatus> servers = mgr.getServerStatus()
				.stream()
				.filter(s -> s.getServerId().getRole().equals(ServerId.Role.Unspecified))
				.collect(Collectors.toCollection(ArrayList::new));

		// add an "OTHER" choice
		servers.add(new ServerStatus() {
			@Override
			public ServerId getServerId() {
				return OTHER_SERVER_CHOICE;
			}

			@Override
			public ServerState getState() {
				// These placeholder values never appear, because the renderer returns localized
				// text for the sentinel instead.
				return ServerState.Defined_NeverConnected;
			}

			@Override
			public RemoteSystemId getConnectionId() {
				return new RemoteSystemIdURL("");
			}
		});

		// The "other" entry is always appended, so get(0) has an element; when no server matches
		// the filter, "other" is preselected.
		choice = new DescriptiveRadioChoice<ServerStatus>("choice", Model.of(servers.get(0)), Model.ofList(servers),
				new ServerStatusRenderer());

		choice.setNullValid(false);
		choice.setRequired(true);
		form.add(choice);
		add(form);
	}

	@Override
	protected String getTipLabelKey() {
		return "RemoteGatewayChoicePanel.Tip";
	}

	public Pair<String, String> getMenuLocation() {
		return parentPanel.getMenuLocation();
	}

	protected void goToEditForm(PersistentRecord[] records) {
		configPage.setConfigPanel(new RecordEditForm(configPage, parentPanel,
				new RecordTypeNameModel(records[1].getMeta(), "RecordActionTable.NewRecordAction.PanelTitle"),
				records));
	}

	/**
	 * Called when the user chooses the server to scrape remote configuration data
	 * from.
	 *
	 * @param serverId the serverId
	 */
	protected abstract void onGatewaySelected(ServerId serverId);

	private class ServerStatusRenderer implements IDescriptiveChoiceRenderer<ServerStatus> {

		@Override
		public Object getDescriptionValue(ServerStatus status) {
			ServerId serverId = status.getServerId();
			if (OTHER_SERVER_CHOICE.equals(serverId)) {
				return getString("RemoteGatewayChoicePanel.OtherServer.Desc");
			}
			// Example output: "Connection: <connection id>, State: Connected" for a connected
			// server.
			return String.format("Connection: %s, State: %s", status.getConnectionId(), status.getState());
		}

		@Override
		public Object getDisplayValue(ServerStatus choice) {
			ServerId id = choice.getServerId();
			if (OTHER_SERVER_CHOICE.equals(id)) {
				return getString("RemoteGatewayChoicePanel.OtherServer");
			}
			// A status without an id is shown as "Unknown".
			return id == null ? "Unknown" : id.getServerName();
		}

		@Override
		public String getIdValue(ServerStatus object, int index) {
			// Uses the binary list index as the id, so index 3 gives "11".
			return Integer.toBinaryString(index);
		}

	}

}
