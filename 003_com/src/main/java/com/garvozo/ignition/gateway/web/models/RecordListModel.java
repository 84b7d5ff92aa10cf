package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Application;
import org.apache.wicket.model.LoadableDetachableModel;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;
import fenmevik.dataset.SRecordMeta;

/**
 * A detachable list of <code>PersistentRecord</code>s, suitable for use as the base model of a 
 * <code>WebMarkupContainer</code>. Useful for lists of options in <code>Select</code>s, etc.
 * It will be alphabetic if <code>PersistentRecord</code> has a "name" field.
 * @param <R> The type of <code>PersistentRecord</code> to query for the list stored in this model.
 */
public class RecordListModel<R extends PersistentRecord> extends LoadableDetachableModel<List<R>> {

	String tableName;
	
	public RecordListModel(RecordMeta<R> meta) {
		tableName = meta.getTableName();
	}
	
	/**
	 * The default sorts by the name field; it returns null when there is none, and load() then
	 * adds no ordering. Subclasses may override it to sort on another field.
	 */
	protected SFieldMeta getSortField(SRecordMeta<R> meta) {
		return RecordMeta.getNameField(meta);
		
	}
	

	@Override
	protected List<R> load() {
		GatewayContext context = ((IgnitionWebApp)Application.get()).getContext();
		SRecordMeta<R> meta = (SRecordMeta<R>) (SRecordMeta) context.getSchemaUpdater().findRecordMeta(tableName);
		SQuery<R> query = new SQuery<R>(meta, SQueryMode.SREAD_ONLY);


		
    	SFieldMeta sortField = getSortField(meta);
    	if(sortField != null) {
    		query.ascending(sortField);
    	}
		


    	// An explicit session is used so the result set can be committed and detached before the
    	// session is closed, leaving the returned records usable after load().
    	PersistenceSession session = context.getPersistenceInterface().getSession();
    	List<R> opts = null;
    	List<R> copy = null;
    	try {
    		opts = session.query(query);
    		// Records are copied into a new list instead of removed from opts, so filter() never
    		// changes the list the session returned.
    		copy = new ArrayList<R>(opts.size());
    		for(R r : opts) {
    			if(!filter(r)) {
    				copy.add(r);
    			}
    		}
			// This runs only when the query and filtering succeed; on an exception the session is
			// still closed by the finally block, and the exception passes to the caller.
			session.commitAndDetachDataSet();
		} finally {
			if(session !=  null) {
				session.close();
			}
		}
    	// Records for which filter() returned true are left out; the order of the rest comes from
    	// the sort field.
    	return copy;
	}
	
	
	/**
	 * Can be overridden by subclasses to filter from list.
	 * 
	 * @param record the record to check
	 * @return true if the record should be left out of the list
	 */
	protected boolean filter(R record) {
		return false;
	}


}
