package com.garvozo.ignition.gateway.localdb.persistence;

import java.sql.Blob;
import java.sql.ResultSet;

import fenmevik.dataset.SFieldBlob;
import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SRecordMeta;

/**
 *  This is a wrapper for the fenmeVik Blob fields, created with the maximum size.
 */
public class BlobField extends SFieldBlob {

	
	public BlobField(SRecordMeta<?> recordMeta, String columnName,
			SFieldFlags ... pvals) {
		
		// Integer.MAX_VALUE is passed as the size; the column type actually created comes from
		// HSQLDBDriver as BLOB(20M).
		super(recordMeta, columnName, Integer.MAX_VALUE, pvals);
		// by default, don't optimistically lock BLOBs
		this.getFlags().add(SFieldFlags.SNOT_OPTIMISTIC_LOCKED);
		
		// set up the default for form building
		// if the user would rather have a different display value, 
		// they may adjust the default via setDefault()
		this.putUserProperty(PersistentRecord.FORM_META_KEY,new FormMeta(this).setShowDefault(false));
		// set up default
		this.setDefault(new byte[0]);
		
	}
	
	public FormMeta getFormMeta(){
		return (FormMeta)this.getUserProperty(PersistentRecord.FORM_META_KEY);
	}//getFormMeta
	
	
	public BlobField setDefault(byte []def){
		
		return (BlobField)this.putUserProperty(PersistentRecord.DEFAULT_VALUE,def);
		
	}//setDefault
	
	@Override
	public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
		// Null is returned for a SQL NULL; otherwise the whole blob is read from position 1, which
		// is the first byte in JDBC.
		Blob blob=rs.getBlob(sqlIndex);
		if (blob==null||rs.wasNull()) return null;
		else {
			// The length is narrowed to int, so a blob longer than Integer.MAX_VALUE bytes would
			// not be read in full.
			int len=(int)blob.length();
			byte[] bytes=blob.getBytes(1,len);
			return bytes;
		}
	}//queryFieldValue
	
}//BlobField
