/*
 * Creates a new record of one type and opens an edit form on it. Only the table name is stored;
 * the RecordMeta is looked up through the schema updater and cached in a transient field. getPanel
 * first checks that this node is the master, then creates the record, lets setupNewRecord prepare
 * it, and wraps it in an edit form.
 */
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.Application;
import org.apache.wicket.model.IModel;

public class NewRecordAction<T extends PersistentRecord> extends AbstractLinkAction  {

	String tableName;
	/**
	 * Transient, so it is null after deserialization and getMeta looks it up again.
	 */
	transient RecordMeta<T> _meta;
	
	/**
	 * The meta argument itself is not kept; its table name is read only after the super
	 * constructor has built the label.
	 */
	public NewRecordAction(String id, IConfigPage configPage, ConfigPanel parentPanel, RecordMeta<T> meta) {
		super(id, configPage, parentPanel);
		tableName = meta.getTableName();
	}

	@Override
	protected String getCssClass() {
		return "new";
	}
	
	@SuppressWarnings("unchecked")
	protected RecordMeta<T> getMeta() {
		// A null result from findRecordMeta leaves the cache empty, so the lookup repeats on each
		// call.
		if(_meta == null) {
			GatewayContext context = (GatewayContext)Application.get();
			_meta = (RecordMeta<T>) context.getSchemaUpdater().findRecordMeta(tableName);
		}
		return _meta;
	}

	@Override
	public IModel getLabel() {
		return new RecordTypeNameModel(getMeta(), "RecordActionTable.NewRecordAction.Link");
	}
	
	/**
	 * Get the panel for creating a new record of this type. By default, a panel that edits the
	 * result of <code>setupNewRecord</code> is created. Returns null if this node may not be modified.
	 */
	@Override
	public ConfigPanel getPanel() {

		GatewayContext context = (GatewayContext)Application.get();

		// On a non-master node, an error is queued on the session and null is returned in place of
		// a panel, before any record is created.
		if (!checkCluster()) {
			return null;
		}

		RecordMeta<T> meta = getMeta();
		// The record is created before setupNewRecord, so that hook always receives a record of
		// this type.
		T newRecord = context.getPersistenceInterface().createNew(meta);
		
		setupNewRecord(newRecord);

		return newRecordEditPanel(newRecord);
	}

	protected boolean checkCluster() {
		GatewayContext context = (GatewayContext)Application.get();
		if (!context.getRedundancyManager().isMaster()) {
			SRSession.get().error(getString("Exception.IllegalBackupNodeModification"));
			return false;
		}
		return true;
	}

	/**
	 * Override to show a different form; the title key is NewRecordAction.PanelTitle.
	 */
	protected ConfigPanel newRecordEditPanel(T newRecord) {
		return new RecordEditForm(getConfigPage(), getParentPanel(),
				new RecordTypeNameModel(getMeta(), "RecordActionTable.NewRecordAction.PanelTitle"), newRecord);
	}

	/**
	 * An empty hook, called before the form is built, for filling in a new record's fields.
	 */
	protected void setupNewRecord(T newRecord) {
		
	}
}
