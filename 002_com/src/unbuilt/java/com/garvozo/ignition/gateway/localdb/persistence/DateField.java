package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.DateEditorSource;

import java.util.Date;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldTimestamp;
import fenmevik.dataset.SRecordMeta;

/**
 * A timestamp field, edited with a date editor.
 */
public class DateField extends SFieldTimestamp {

	public DateField(SRecordMeta<?> recordMeta, String columnName,
			SFieldFlags ... pvals) {
		
		super(recordMeta, columnName,pvals);
		// The default value is hidden in the form, and the default is null, so a new record has no
		// date until one is set.
		this.putUserProperty(PersistentRecord.FORM_META_KEY,new FormMeta(this,DateEditorSource.getSharedInstance()).setShowDefault(false));
		this.setDefault(null);
		
	}//DateField
	
	public FormMeta getFormMeta(){
		return (FormMeta)this.getUserProperty(PersistentRecord.FORM_META_KEY);
	}//getFormMeta
	
	
	public DateField setDefault(Date def){
		
		return (DateField)this.putUserProperty(PersistentRecord.DEFAULT_VALUE,def);
		
	}//setDefault
	
	/**
	 * Set a Date field as indexed. This should only be done for performance reasons.
	 * @param indexed
	 * @return the Field for method chaining.
	 */
	public DateField setIndexed(boolean indexed){
		
		return (DateField)this.putUserProperty(PersistentRecord.INDEXED,indexed);
		
	}//setIndexed
	
}//class
