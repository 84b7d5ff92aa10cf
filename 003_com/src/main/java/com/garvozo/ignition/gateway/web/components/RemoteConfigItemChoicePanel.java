/*
 * Lets the user pick one of the configuration items reported for a remote server, or an "other"
 * entry, and then opens a pair of new records in a RecordEditForm. The constructor asks the
 * subclass's getChoices for item names and appends the OTHER_CHOICE sentinel. On submit, the
 * sentinel becomes an empty provider. A name built from the server and provider is written into
 * records[0], and records[1] goes to recordEditCallback. The edit form then replaces this panel on
 * configPage.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.models.DirectRecordListModel;
import com.garvozo.ignition.gateway.web.models.IDescriptiveChoiceRenderer;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.AbstractSingleSelectChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.Model;

import fenmevik.dataset.SFieldMeta;

public abstract class RemoteConfigItemChoicePanel<R extends PersistentRecord> extends ConfigPanel {

	/**
	 * Sentinel appended as the last choice; OptionRenderer swaps it for localized name and
	 * description text.
	 */
	private static final String OTHER_CHOICE = "OTHER_CHOICE";

	private final ServerId serverId;

	protected IConfigPage configPage;
	protected ConfigPanel parentPanel;
	private DirectRecordListModel<PersistentRecord> recordModel;

	protected final transient GatewayNetworkManager manager;

	private AbstractSingleSelectChoice<String> choice;

	public RemoteConfigItemChoicePanel(GatewayNetworkManager manager,
	                                   String bundleKey,
	                                   PersistentRecord[] records,
	                                   IConfigPage configPage,
	                                   ConfigPanel parentPanel,
	                                   ServerId serverId) {

		super(bundleKey);
		// Precondition: records[0] receives the generated Name, and records[1] is passed to the
		// callback and sets the edit form's title. The assert is only checked when assertions are
		// enabled.
		assert records.length == 2;
		this.serverId = serverId;
		this.recordModel = new DirectRecordListModel<PersistentRecord>(Arrays.asList(records));

		this.configPage = configPage;
		this.parentPanel = parentPanel;
		this.manager = manager;

		Form form = new Form("form") {
			protected void onSubmit() {
				String provider = choice.getModelObject();
				RemoteConfigItemChoicePanel.this.onSubmit(provider);
			}
		};

		List<String> items = new ArrayList<>();
		// If getChoices throws, the error is logged and the panel still renders, offering only the
		// "other" entry.
		try {
			items.addAll(getChoices(serverId));
		} catch (Exception e) {
			log().error("Error retrieving configuration items.", e);
		}
		items.add(OTHER_CHOICE);
		// The selection starts as null; because the choice is required, Wicket validation blocks a
		// submit until one is picked.
		choice = new DescriptiveRadioChoice<String>("choice", Model.<String>of((String) null), Model.ofList(items),
				new OptionRenderer());
		choice.setNullValid(false);
		choice.setRequired(true);
		form.add(choice);
		add(form);
	}

	/**
	 * Used on the choice panel to populate the radio button list of existing remote configuration items.
	 *
	 * @param serverId the server id to query
	 * @return a collection of the configuration items of the server
	 */
	protected abstract List<String> getChoices(@Nullable ServerId serverId);

	/**
	 * Called after the query for edit when the user selects the button. Allows editing of the created record but
	 * before persisting it.
	 *
	 * @param record   the record to populate with data.
	 * @param serverId the server id that is involved in the remote configuration
	 * @param provider the chosen remote config provider, or an empty String if "other" was chosen.
	 */
	protected abstract void recordEditCallback(@Nonnull R record, @Nullable ServerId serverId,
	                                           @Nonnull String provider);

	private void onSubmit(String provider) {
		PersistentRecord[] records = recordModel.getObject().toArray(new PersistentRecord[2]);
		// Mapping the sentinel to "" matches the recordEditCallback contract for the "other" case.
		if (OTHER_CHOICE.equals(provider)) {
			provider = "";
		}

		String friendlyName = "";
		// Example: server "Plant A" with provider "my-tags" gives "Plant A_my-tags", and the
		// replacements turn it into "Plant_A_my_tags". With a null server or a blank provider, the
		// name stays "".
		if (serverId != null && !StringUtils.isBlank(provider)) {
			friendlyName = (serverId.getServerName() + "_" + provider).trim()
					.replace(" ", "_")
					.replace("-", "_");
		}

		// Writes the name into the field called "Name" on the first record's type.
		SFieldMeta nameMeta = records[0].getMeta().getField("Name");
		records[0].setString(nameMeta, friendlyName);

		// Unchecked cast; the second record is expected to be of type R.
		recordEditCallback((R) records[1], serverId, provider);

		goToEditForm(records);
	}

	/**
	 * The panel title is derived from the second record's type, and the parent panel is where the
	 * edit form returns on cancel.
	 */
	protected void goToEditForm(PersistentRecord[] records) {
		configPage.setConfigPanel(new RecordEditForm(configPage, parentPanel,
				new RecordTypeNameModel(records[1].getMeta(), "RecordActionTable.NewRecordAction.PanelTitle"),
				records));
	}



	/**
	 * Keeps the menu highlighting of the panel that opened this one.
	 */
	@Override
	public Pair<String, String> getMenuLocation() {
		return parentPanel.getMenuLocation();
	}

	private class OptionRenderer implements IDescriptiveChoiceRenderer<String> {

		public Object getDisplayValue(String provider) {
			if (OTHER_CHOICE.equals(provider)) {
				return getString(getTitleKey() + ".OtherItem.Name");
			} else {
				return provider;
			}
		}

		public Object getDescriptionValue(String choice) {
			if (OTHER_CHOICE.equals(choice)) {
				return getString(getTitleKey() + ".OtherItem.Desc");
			} else {
				return "";
			}
		}

		/**
		 * The option id is the binary form of the list index, for example index 2 gives "10" and
		 * index 5 gives "101". This keeps ids distinct regardless of the provider text.
		 */
		public String getIdValue(String object, int index) {
			return Integer.toBinaryString(index);
		}
	}

}
