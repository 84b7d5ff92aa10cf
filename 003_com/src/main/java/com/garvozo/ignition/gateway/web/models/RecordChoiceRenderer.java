/*
 * Turns persisted records into choice options: the display text is the record's name, the
 * description is its record description, and the id joins the primary-key values with '$'. A null
 * choice maps to NULL_ID and the configured none text, so a "no selection" entry can sit in the
 * same list as real records. Only the table name is held, and the record meta is looked up again
 * from the running application on each getIdValue call.
 */
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;

import org.apache.wicket.Application;

import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public class RecordChoiceRenderer implements IDescriptiveChoiceRenderer<SRecordInstance> {
	public static String NULL_ID = "__none";
	
	String tableName;
	String noneDisplayValue = "none?";
	
	public RecordChoiceRenderer(SRecordMeta<?> meta, String noneDisplayValue) {
		tableName = meta.getTableName();
		this.noneDisplayValue = noneDisplayValue;
	}
	
	@Override
	public Object getDisplayValue(SRecordInstance object) {
		
		if(object == null) {
			return noneDisplayValue;
		}
		
		return RecordMeta.getRecordName(object);
	}

	@Override
	public String getIdValue(SRecordInstance object, int index) {
		
		if(object == null) {
			return NULL_ID;
		}
		SRecordMeta<?> meta = ((IgnitionWebApp)Application.get()).getContext().getSchemaUpdater()
				.findRecordMeta(tableName);
		
		// The id is built from the primary key fields, joined with '$'.
		SFieldScalar[] pks =  meta.getPrimaryKeys();
		assert(pks != null && pks.length > 0);
		
		StringBuilder sb = new StringBuilder();
		// For example, key values 5 and "abc" give "5$abc", and a single key gives its value
		// alone.
		for(int i=0; i<pks.length; i++) {
			sb.append(object.getString(pks[i]));
			if(i<pks.length-1) {
				sb.append("$");
			}
		}
		String ret = sb.toString();
		// This check runs only when assertions are enabled. It catches a real record whose id
		// would be mistaken for the null option.
		assert !NULL_ID.equals(ret) : "Record id collided with null id.";
		return ret;
	}

	@Override
	public Object getDescriptionValue(SRecordInstance choice) {
		if(choice == null) {
			return null;
		} else {
			return RecordMeta.getRecordDescription(choice);
		}
		
	}

}
