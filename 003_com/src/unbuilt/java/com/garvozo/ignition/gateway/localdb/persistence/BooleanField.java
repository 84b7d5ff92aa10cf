package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.web.components.editors.CheckboxEditorSource;

import java.sql.ResultSet;

import fenmevik.dataset.SFieldBooleanBit;
import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SRecordMeta;

public class BooleanField extends SFieldBooleanBit {

	public BooleanField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
		super(meta, columnName, pvals);
		putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this,CheckboxEditorSource.getSharedInstance()));
		// The default starts as false, so the unboxing in getDefault does not fail unless null is
		// set later.
		setDefault(false);
	}
	
	public FormMeta getFormMeta() {
		return (FormMeta)getUserProperty(PersistentRecord.FORM_META_KEY);
	}
	
	/**
	 * Get the default value for this field in forms. By default returns
	 * <code>false</code>, but can be changed by calling
	 * {@link #setDefault(Boolean)}.
	 */
	public boolean getDefault() {
		// If setDefault(null) was called, unboxing here throws a NullPointerException.
		return (Boolean)getUserProperty(PersistentRecord.DEFAULT_VALUE);
	}
		
	/**
	 * Set the default value for this field in forms.
	 */
	public BooleanField setDefault(Boolean value) {
		return (BooleanField)putUserProperty(PersistentRecord.DEFAULT_VALUE,value);
	}
	
	/**
	 * Declares if this field should be treated as indexed when 
	 * creating SQL tables.
	 */
	public BooleanField setIndexed(boolean value) {
		return (BooleanField)putUserProperty(PersistentRecord.INDEXED, value);
	}
	
	@Override
	protected Object convertToDataSetFieldType(Object fieldValue_) {
		// Incoming values of any type are turned into a boolean first, so the superclass only ever
		// sees a boolean.
		fieldValue_ = TypeUtilities.toBool(fieldValue_);
		return super.convertToDataSetFieldType(fieldValue_);
	}
	
	public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
		// normalize whatever the driver returns to a boolean
		Object val = rs.getObject(sqlIndex);
		// The driver may return a number, a string or a boolean depending on the column type; all
		// of them come back as a boolean.
		return TypeUtilities.toBool(val);
	}
}
