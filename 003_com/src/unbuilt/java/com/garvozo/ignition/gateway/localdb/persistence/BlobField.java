package com.garvozo.ignition.gateway.localdb.persistence;

import java.sql.ResultSet;

import fenmevik.dataset.SFieldBlob;
import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SRecordMeta;

public class BlobField extends SFieldBlob {

	public BlobField(SRecordMeta<?> meta, String columnName, SFieldFlags... pvals) {
		// Integer.MAX_VALUE is passed as the size limit, so the blob length is not capped.
		super(meta, columnName, Integer.MAX_VALUE, pvals);
		
		// Blob values are kept out of optimistic locking checks.
		getFlags().add(SFieldFlags.SNOT_OPTIMISTIC_LOCKED);
		putUserProperty(PersistentRecord.FORM_META_KEY,new FormMeta(this).setShowDefault(false));
		// The default is an empty array, not null, so forms start with no bytes.
		setDefault(new byte[]{});
	}
	
	public FormMeta getFormMeta() {
		return (FormMeta)getUserProperty(PersistentRecord.FORM_META_KEY);
	}
	
	/**
	 * Get a copy of the default value for this field in forms. By default returns
	 * an empty array, but can be changed by calling
	 * {@link #setDefault(byte[])}.
	 */
	public byte[] getDefault() {
		byte[] defaultValue = (byte[])getUserProperty(PersistentRecord.DEFAULT_VALUE);
		// A null default stays null; otherwise a clone is returned so callers cannot change the
		// stored array.
		if( defaultValue==null ) return null;
		else return defaultValue.clone();
	}
	
	/**
	 * Set the default value for this field in forms.
	 */
	public BlobField setDefault(byte[] value) {
		return (BlobField)putUserProperty(PersistentRecord.DEFAULT_VALUE,value);
	}
	
	public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
		byte[] ret = rs.getBytes(sqlIndex);
		// A SQL NULL is always returned as null, never as an empty array.
		return ( ret == null || rs.wasNull()) ? null : ret;
	}
	
}
