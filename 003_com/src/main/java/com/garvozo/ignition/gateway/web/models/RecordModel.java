package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;

import org.apache.wicket.Application;
import org.apache.wicket.model.LoadableDetachableModel;

/**
 * Encapsulates a detached-able model for a persisted record.
 * 
 * @param <R>
 */
public class RecordModel<R extends PersistentRecord> extends LoadableDetachableModel<R> {

	private String tableName;
	/**
	 * Only the table name and key are kept across detach, so load() can find the record again.
	 */
	private KeyValue key;
	
	/**
	 * @param record
	 */
	public RecordModel(R record) {
		super();
		setObject(record);
		
	}

	@Override
	public void setObject(R record) {
		super.setObject(record);
		
		
		// Setting null clears tableName and key, so after a detach load() returns null.
		if(record != null) {
			tableName = record.getMeta().getTableName();
			key = new KeyValue(record);
		} else {
			tableName = null;
			key = null;
		}
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected R load() {
		
		
		// tableName is null when no record is held; then key is null too, so
		// returning early avoids a NullPointerException.
		if(tableName != null) {
			GatewayContext context = ((IgnitionWebApp)Application.get()).getContext();
			RecordMeta<R> meta = (RecordMeta)context.getSchemaUpdater().findRecordMeta(tableName);
			return context.getPersistenceInterface().find(meta, key.getKeyValues());
		} else {		
			return null;
		}
	}

}
