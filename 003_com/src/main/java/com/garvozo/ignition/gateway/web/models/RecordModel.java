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
		
		
		// Setting null keeps the previous tableName and key, so after a detach load() fetches the
		// earlier record again and not null.
		if(record != null) {
			tableName = record.getMeta().getTableName();
			key = new KeyValue(record);
		} 
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	protected R load() {
		
		
		// tableName is null only if no non-null record has ever been set; then key is null too, so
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
