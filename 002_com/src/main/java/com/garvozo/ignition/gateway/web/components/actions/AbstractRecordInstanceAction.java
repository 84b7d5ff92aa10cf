/*
 * Binds a link action to one persistent record, kept in a RecordModel as the panel's default
 * model. When a panel is requested, the record is read back from that model and handed to
 * createPanel.
 */
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.RecordModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

public abstract class AbstractRecordInstanceAction<R extends PersistentRecord> extends AbstractLinkAction {

	public AbstractRecordInstanceAction(String id, IConfigPage configPage, ConfigPanel parentPanel, R record) {
		super(id, configPage, parentPanel);
		// This runs only after the super constructor has built the link and label. During
		// initComponents there is no default model yet, so getModelObjectAsRecord gives null
		// there.
		setDefaultModel(new RecordModel<R>(record));
	}
	
	@SuppressWarnings("unchecked")
	public R getModelObjectAsRecord() {
		return (R)getDefaultModelObject();
	}
	
	@Override
	public ConfigPanel getPanel() {
		// The record is read from the model on every call, not cached.
		R recordClone = getModelObjectAsRecord();
		return createPanel(recordClone);
	}

	protected abstract ConfigPanel createPanel(R recordClone);
}
