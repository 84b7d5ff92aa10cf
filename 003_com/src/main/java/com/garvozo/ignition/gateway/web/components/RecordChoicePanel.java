/*
 * Shows the records of one table as a required radio-button list and passes the chosen record to
 * onSubmit, which subclasses override. The constructor builds the form and choice from the given
 * RecordMeta and also keeps its table name. getMeta rebuilds the transient metadata from that name
 * when needed. getFieldHeader uses the metadata to label the choice with a localized noun.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.models.RecordChoiceModel;
import com.garvozo.ignition.gateway.web.models.RecordChoiceRenderer;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class RecordChoicePanel<R extends PersistentRecord> extends ConfigPanel {

	/**
	 * Kept alongside the transient meta so that getMeta can find the metadata again by name.
	 */
	protected String tableName;
	protected transient RecordMeta<R> meta;
	protected Pair<String, String> menuLocation;

	protected DescriptiveRadioChoice<R> choice;

	@SuppressWarnings({"serial"})
	public RecordChoicePanel(Pair<String, String> menuLocation, String titleKey, String descriptionKey,
	                         RecordMeta<R> meta) {
		super(titleKey);
		this.menuLocation = menuLocation;
		this.meta = meta;
		this.tableName = meta.getTableName();

		// Submitting the form passes the currently selected record to this panel's onSubmit hook.
		Form form = new CsrfPreventingForm("form") {
			@Override
			protected void onSubmitInternal() {
				RecordChoicePanel.this.onSubmit(choice.getModelObject());
			}
		};


		add(new TipLabel("description", descriptionKey));

		// newModel is an override point that lets subclasses change which records are offered.
		RecordChoiceModel<R> model = newModel(meta);
		choice = new DescriptiveRadioChoice<R>("choice", Model.<R> of(), model, new RecordChoiceRenderer(meta, "--")) {
			@Override protected boolean localizeDisplayValues() {
				return false;
			}

			protected CharSequence getDefaultChoice(String selectedValue) {
				return "0";
			}
		};

		// Null is not an accepted value and the field is required, so Wicket's required check
		// rejects a submit with nothing selected before onSubmit runs.
		choice.setNullValid(false);
		choice.setRequired(true);
		choice.setLabel(new PropertyModel(this, "getFieldHeader"));

		form.add(choice);

		add(form);

	}

	protected RecordChoiceModel<R> newModel(RecordMeta<R> meta) {
		return new RecordChoiceModel<R>(meta, false);
	}

	protected RecordMeta<R> getMeta() {
		// meta is transient, so it is null after the panel has been deserialized; it is then
		// looked up again by tableName and cached.
		if (meta == null) {
			meta = (RecordMeta<R>) ((IgnitionWebApp) Application.get()).getContext().getSchemaUpdater().findRecordMeta(tableName);
		}
		return meta;
	}

	public String getFieldHeader() {
		RecordMeta<R> meta = getMeta();
		String nounKey = (String) meta.getUserProperty("RECORD_NOUN_KEY");
		// When the noun key has no resource string, the table name is used as the header.
		String noun = getString(nounKey, null, meta.getTableName());
		return noun;
	}

	public Pair<String, String> getMenuLocation() {
		return menuLocation;
	}

	/**
	 * Empty by default; subclasses override it to act on the selected record.
	 */
	protected void onSubmit(R selectedChoice) {
	}
}
