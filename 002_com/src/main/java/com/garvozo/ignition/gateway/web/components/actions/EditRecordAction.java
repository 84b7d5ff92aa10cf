/*
 * Edit link for one record. Its label and panel title both come from a RecordTypeNameModel built
 * from the record's meta and a resource key. Clicking it yields a RecordEditForm for the record,
 * under the same config page and parent panel.
 */
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.model.IModel;

public class EditRecordAction<R extends PersistentRecord> extends AbstractRecordInstanceAction<R> {

	public EditRecordAction(String id, IConfigPage configPage, ConfigPanel parentPanel, R record) {
		super(id, configPage, parentPanel, record);
	}

	@Override
	protected String getCssClass() {
		return "edit";
	}

	@Override
	public IModel getLabel() {
		// The record is read from the model each time a label is requested.
		return new RecordTypeNameModel(getModelObjectAsRecord().getMeta(), "RecordActionTable.EditRecordAction.Link");
	}

	@Override
	protected ConfigPanel createPanel(R record) {
		
		// The form uses the action's config page and parent panel, so it is placed where the
		// action's own panel would be.
		return new RecordEditForm(getConfigPage(), getParentPanel(), new RecordTypeNameModel(
				record.getMeta(), "RecordActionTable.EditRecordAction.PanelTitle"), record) {
			
		};
	}
}
