package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.EnumEditorSource;

import fenmevik.dataset.SFieldEnum;
import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SRecordMeta;

/**
 * An enum field automatically saves the enum values as a string representing the name of the enum.
 */
public class EnumField<T extends Enum<T>> extends SFieldEnum<T> {

	/**
	 * 
	 * @param recordMeta  the type meta for the field.
	 * @param fieldName   the field name in the table. We encourage naming convention like BOOLFIELD_SOMENAME for column names
	 * @param enumType		the enum class of the field's values
	 * @param pvals		the rest of the inherited parameters.
	 */
	public EnumField(SRecordMeta<?> recordMeta, String fieldName, Class<T> enumType,
			SFieldFlags ... pvals) {
		
		// enumType tells the base class which constants a stored name can map back to.
		super(recordMeta, fieldName, enumType, pvals);
		this.putUserProperty(PersistentRecord.FORM_META_KEY,new FormMeta(this,EnumEditorSource.getSharedInstance()));
		this.setDefault(null);
		
	}//EnumField
	
	/**
	 * Get the form meta information for the field
	 * @return
	 */
	public FormMeta getFormMeta(){
		
		return (FormMeta)this.getUserProperty(PersistentRecord.FORM_META_KEY);
		
	}//getFormMeta
	
	/**
	 * Set a default value for this enum
	 * @param def
	 * @return
	 */
	public EnumField<T> setDefault(T def){
		
		// A null default is allowed and is the value set by the constructor.
		return (EnumField<T>)this.putUserProperty(PersistentRecord.DEFAULT_VALUE,def);
		
	}//setDefault
	
	/**
	 * Sets the enum as indexed in the DB for speed.
	 * @param indexed
	 * @return
	 */
	public EnumField<T> setIndexed(boolean indexed){
		
		return (EnumField<T>)this.putUserProperty(PersistentRecord.INDEXED,indexed);
		
	}//setIndexed
	
	@Override
	public String defaultSqlDataType() {
		// Enum names are stored as text, so any constant name must fit in 1024 characters.
		return "VARCHAR(1024)";
	}//defaultSqlDataType
	
}//EnumField
