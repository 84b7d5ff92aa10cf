package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Application;
import org.apache.wicket.model.LoadableDetachableModel;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;
import fenmevik.dataset.SRecordMeta;

/**
 * A detachable list of <code>PersistentRecord</code>s, suitable for use as the base model of a 
 * <code>WebMarkupContainer</code>. Useful for lists of options in <code>Select</code>s, etc.
 * If <code>PersistentRecord</code> includes a "name" field, it will be alphabetized. 
 * @param <R> The type of <code>PersistentRecord</code> to query for the list stored in this model.
 */
public class RecordChoiceModel<R extends PersistentRecord> extends LoadableDetachableModel<List<R>> {

	/**
	 * Only the table name is held, not the meta, so the model stays small when serialized; load()
	 * looks the meta up again from the schema updater on each attach.
	 */
	String tableName;
	boolean includeNullOption;
	KeyValue dontShowKey;
	List<String> namesToSuppress;
	
	
	/**
	 * Generates a ChoiceModel of all persisted records of type <code>meta</code>, except those whose 
	 * name matches the set of names <code>suppressNames</code>.
	 * @param meta
	 * @param includeNullOption
	 * @param suppressNames
	 */
	public RecordChoiceModel(SRecordMeta<R> meta, boolean includeNullOption, String... suppressNames) {
		// A null hideRecord leaves dontShowKey unset, so no record is excluded by key.
		this(meta, includeNullOption, null, suppressNames);
	}
	
	/**
	 * Generates a ChoiceModel of all persisted records of type <code>meta</code>, except the record <code>hideRecord</code>, and 
	 * any whose name matches the set of names <code>suppressNames</code>.
	 * @param meta
	 * @param includeNullOption
	 * @param hideRecord
	 * @param suppressNames
	 */
	public RecordChoiceModel(SRecordMeta<R> meta, boolean includeNullOption, R hideRecord, String... suppressNames) {
		this.tableName = meta.getTableName();
		this.includeNullOption = includeNullOption;
		// A new row has no stored key yet, so there is nothing in the database to exclude and no
		// key is captured.
		if(hideRecord != null && !hideRecord.isNewRow()) {
			dontShowKey = new KeyValue(hideRecord);
		}
		
		// Always a non-null list, so load() can call contains() without a null check; a null
		// varargs array gives an empty list.
		namesToSuppress = new ArrayList<String>();
		if(suppressNames != null) {
			for(String suppressName : suppressNames) {
				namesToSuppress.add(suppressName);
			}
		}
	}
	
	
	/* (non-Javadoc)
	 * @see org.apache.wicket.model.LoadableDetachableModel#load()
	 */
	@Override
	protected List<R> load() {
		GatewayContext context = ((IgnitionWebApp)Application.get()).getContext();
		SRecordMeta<R> meta = (SRecordMeta<R>) (SRecordMeta) context.getSchemaUpdater().findRecordMeta(tableName);
		SQuery<R> query = new SQuery<R>(meta, SQueryMode.SREAD_ONLY);
		// One "not equal" condition is added per primary key field, in the order
		// meta.getPrimaryKeys() returns them; this relies on KeyValue holding its values in that
		// same order.
		if(dontShowKey != null) {
			SFieldScalar[] pks = meta.getPrimaryKeys();
			for(int i=0; i<pks.length; i++) {
				query.ne(pks[i],  dontShowKey.getKeyValues()[i]);
			}
			
		}
		
    	SFieldMeta nameField = RecordMeta.getNameField(meta);
    	if(nameField != null) {
    		query.ascending(nameField);
    	}

    	List<R> opts = context.getPersistenceInterface().query(query);
    	
    	// The null entry goes at index 0, so the empty choice comes first, ahead of the sorted
    	// records.
    	if(includeNullOption) {
    		List<R> tmp = new ArrayList<R>(opts.size()+1);
    		tmp.addAll(opts);
    		tmp.add(0, null);
    		opts = tmp;
    	}
    	
    	
    	List<R> recordsToRemove = new ArrayList<R>();
    	//Remove records that match a name filter.
    	for(R record : opts) {
    		// The null option is skipped here, and without a name field no record is ever
    		// suppressed by name.
    		if(record != null && nameField != null) {
    			String recordName = record.getString(nameField);
    			
    			if(namesToSuppress.contains(recordName)) {
    				recordsToRemove.add(record);
    			}

    		}
    	}
    	
    	
    	// Removal happens after the loop because removing while iterating over opts would throw a
    	// ConcurrentModificationException.
    	opts.removeAll(recordsToRemove);
    	return opts;
	}
	
	public List<R> getObjectAsRecordList() {
		return getObject();
	}


}
