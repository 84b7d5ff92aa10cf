package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.EnumEditorSource;

import fenmevik.dataset.SFieldEnum;
import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SRecordMeta;

public class EnumField<T extends Enum<T>> extends SFieldEnum<T> {

	public EnumField(SRecordMeta<?> meta, String columnName,Class<T> enumType, SFieldFlags... pvals) {
		super(meta, columnName, enumType, pvals);
		putUserProperty(PersistentRecord.FORM_META_KEY, new FormMeta(this, EnumEditorSource.getSharedInstance()));
		setDefault(null);
	}
	
	public FormMeta getFormMeta() {
		return (FormMeta)getUserProperty(PersistentRecord.FORM_META_KEY);
	}

	/**
	 * Set the default value for this field in forms.
	 */
	public EnumField<T> setDefault(T value) {
		return (EnumField<T>)putUserProperty(PersistentRecord.DEFAULT_VALUE,value);
	}
	
	/**
	 * Get the default value for this field in forms. By default returns
	 * <code>null</code>, but can be set to non-null objects by calling
	 * {@link #setDefault(Enum)}.
	 */
	public T getDefault() {
		return (T)getUserProperty(PersistentRecord.DEFAULT_VALUE);
	}
	
	/**
	 * Declares if this field should be treated as indexed when 
	 * creating SQL tables.
	 */
	public EnumField<T> setIndexed(boolean value) {
		return (EnumField<T>)putUserProperty(PersistentRecord.INDEXED, value);
	}
	
	/**
	 * Returns the default SQL column type for this field.
	 */
	@Override
	public String defaultSqlDataType() {
		return  "VARCHAR(1024)";
	}

}
