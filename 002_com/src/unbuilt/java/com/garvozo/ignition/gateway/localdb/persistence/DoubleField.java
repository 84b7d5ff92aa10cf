package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.NumericEditorSource;

import fenmevik.dataset.SFieldDouble;
import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SRecordMeta;

/**
 * A double field, edited with a numeric editor.
 */
public class DoubleField extends SFieldDouble {

	public DoubleField(SRecordMeta<?> recordMeta, String fieldName,
			SFieldFlags ... pvals) {
		
		super(recordMeta, fieldName, pvals);
		// Uses the numeric editor; the default is null, so an empty form value stays null instead
		// of becoming 0.
		this.putUserProperty(PersistentRecord.FORM_META_KEY,new FormMeta(this,NumericEditorSource.getSharedInstance()));
		this.setDefault(null);
		
	}//DoubleField
	
	public FormMeta getFormMeta(){
		
		return (FormMeta)this.getUserProperty(PersistentRecord.FORM_META_KEY);
		
	}//getFormMeta
	
	/**
	 * Set a default value for the double field
	 * @param def
	 * @return
	 */
	public DoubleField setDefault(Double def){
		
		// A null default is allowed and is the initial value.
		return (DoubleField)this.putUserProperty(PersistentRecord.DEFAULT_VALUE,def);
		
	}//setDefault
	
	/**
	 * Set the double field as indexed in the sql table. Should only be done for performance reasons.
	 * @param indexed
	 * @return
	 */
	public DoubleField setIndexed(boolean indexed){
		
		return (DoubleField)this.putUserProperty(PersistentRecord.INDEXED,indexed);
		
	}//setIndexed
	
}//DoubleField
