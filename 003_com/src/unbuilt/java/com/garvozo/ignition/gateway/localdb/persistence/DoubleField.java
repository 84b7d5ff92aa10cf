package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.NumericEditorSource;

import org.apache.wicket.validation.IValidator;

import fenmevik.dataset.SFieldDouble;
import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SRecordMeta;

public class DoubleField extends SFieldDouble {

	public DoubleField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
		super(meta, columnName, pvals);
		putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, NumericEditorSource.getSharedInstance()));
		// The default is null, so a new form starts with the number field empty.
		setDefault(null);
	}
	
	public FormMeta getFormMeta() {
		return (FormMeta)getUserProperty(PersistentRecord.FORM_META_KEY);
	}
	
	/**
	 * Set the default value for this field in forms.
	 */
	public DoubleField setDefault(Double value) {
		return (DoubleField)putUserProperty(PersistentRecord.DEFAULT_VALUE,value);
	}
	
	/**
	 * Declares if this field should be treated as indexed when 
	 * creating SQL tables.
	 */
	public DoubleField setIndexed(boolean value) {
		return (DoubleField)putUserProperty(PersistentRecord.INDEXED, value);
	}
	
	/**
	 * Adds a wicket validator to this field
	 */
	public DoubleField addValidator(IValidator wicketValidator) {
		// The validator goes into the shared FormMeta, so every form built from this field gets
		// it.
		getFormMeta().addValidator(wicketValidator);
		return this;
	}
}
