package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.models.KeyValue;

/**
 * Listener for local db persistence events on records. 
 */
public interface IRecordListener<R extends PersistentRecord> {

	public void recordUpdated(R record);
	
	public void recordAdded(R record);
	
	/**
	 * A deleted record is identified only by its key, because the record itself is gone.
	 */
	public void recordDeleted(KeyValue keyvalue);
	
}//IRecordListener
