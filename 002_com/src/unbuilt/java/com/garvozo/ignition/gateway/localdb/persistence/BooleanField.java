/*
 * Defines a boolean bit field that, on construction, attaches form metadata using the shared
 * checkbox editor and stores false as its default; the getters and setters read and write user
 * properties keyed by PersistentRecord constants.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.CheckboxEditorSource;

import fenmevik.dataset.SFieldBooleanBit;
import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SRecordMeta;

/**
 * A boolean field, edited with a checkbox. Defaults to false.
 */
public class BooleanField extends SFieldBooleanBit {

	public BooleanField(SRecordMeta<?> recordMeta, String columnName,
			SFieldFlags ... pvals) {
		
		super(recordMeta, columnName, pvals);
		// The FormMeta is stored under FORM_META_KEY so that getFormMeta and Category.include can
		// find it; without it, include would skip this field.
		this.putUserProperty(PersistentRecord.FORM_META_KEY,new FormMeta(this,
				CheckboxEditorSource.getSharedInstance()));
		// Goes through setDefault below, so false lands under DEFAULT_VALUE.
		this.setDefault(false);
		
	}//BooleanField
	
	public FormMeta getFormMeta(){
		
		return (FormMeta)this.getUserProperty(PersistentRecord.FORM_META_KEY);
		
	}//getFormMeta
	
	public BooleanField setDefault(Boolean def){
		
		return (BooleanField)this.putUserProperty(PersistentRecord.DEFAULT_VALUE,def);
		
	}//setDefault
	
	/**
	 * Returns this field
	 * @param indexed
	 * @return
	 */
	public BooleanField setIndexed(boolean indexed){
		
		return (BooleanField)this.putUserProperty(PersistentRecord.INDEXED,indexed);
		
	}//setIndexed
	
}//BooleanField
