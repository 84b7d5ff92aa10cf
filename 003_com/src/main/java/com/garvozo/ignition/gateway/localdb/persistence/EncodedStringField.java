package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.GatewaySec;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordMeta;

/**
 * An extension of {@link StringField} that automatically encrypts and decrypts
 * the field value. The field is used just like a normal StringField.
 */

public class EncodedStringField extends StringField {

	public EncodedStringField(SRecordMeta<?> meta, String columnName,
			SFieldFlags... pvals) {
		super(meta, columnName, pvals);
	}

	public EncodedStringField(SRecordMeta<?> meta, String columnName,
			int maxValue, SFieldFlags... pvals) {
		super(meta, columnName, maxValue, pvals);
	}

    @Override
    public Object queryFieldValue(ResultSet rs, int sqlIndex) throws Exception {
    	// The stored column holds the encrypted text; decryption uses the custom key if one is
    	// set, otherwise the default key.
    	String cipher = (String) super.queryFieldValue(rs, sqlIndex);
    	if(cipher != null){
    		return GatewaySec.decrypt(cipher, GatewaySec.customKeyOrDefault());
    	}
    	return null;    	
    }
    
	public Object writeFieldValue(Object javaField_) {
		if(javaField_ != null){
			try {
				// The write path encrypts with the same key choice as the read path, so a value
				// can be read back.
				return GatewaySec.encrypt((String)javaField_, GatewaySec.customKeyOrDefault());
			} catch (Exception e){
				LogUtil.getLogger("EncodedStringField").error("Unable to encode.",e);
				// If encryption fails, the write fails rather than storing the plain text.
				throw new IllegalStateException("Unable to encode.", e);
			}
					
		}
		return null;
	}
		
	 /**
	  * Encodes Provided default before
	  * applying it to the superclass setDefault()
	  */
	 @Override
	 public EncodedStringField setDefault(String stringValue){
		 // The default is stored already encrypted, because the write path expects to encrypt the
		 // value once.
		 super.setDefault(encode(stringValue));
		 return this;
	 }
	 
	 /**
	  * Wraps the supplier so that it returns encoded values
	  */
	 @Override
	 public EncodedStringField setDefaultSupplier(Supplier<String> supplier) {
		 // The supplier is called again each time a default is needed, and every value it returns
		 // is encrypted.
		 super.setDefaultSupplier(()->encode(supplier.get()));
		 return this;
	 }
	 
	
	/**
	 * Private convenience method to wrap the encoding call in a try-catch, since that method can throw an exception.
	 * Returns null if encoding fails.
	 */
	private String encode(String plainText) {
		if (plainText == null) return null;   //nothing to encode
		try {
			return GatewaySec.encrypt(plainText, GatewaySec.customKeyOrDefault());
		} catch(Exception e){
			LogUtil.getLogger("EncodedStringField").error("Unable to encode default.",e);
			// A failed encryption gives a null default, not the plain text.
			return null;				
		}
	}
	

	public static class ConvertStringToEncodedSchemaFeature implements SchemaFeature {
		
		private final String featureKey;
		private final String table;
		private final String idColumn;
		private final String plainColumn;
		private final String cipherColumn;
		
		/**
		 * This moves values from a plain text column into an encrypted column of the same table,
		 * one row at a time by primary key.
		 */
		public ConvertStringToEncodedSchemaFeature(String featureKey, RecordMeta meta, StringField plainField, EncodedStringField cipherField) {
			this.featureKey = featureKey;
			table = meta.getTableName();
			plainColumn = plainField.getColumnName();
			cipherColumn = cipherField.getColumnName();
			
			SFieldScalar[] keys = meta.getPrimaryKeys();
			// Composite or missing primary keys are rejected because each row is updated by a
			// single id column.
			if( keys==null || keys.length != 1){
				throw new IllegalArgumentException("Can only convert tables with simple primary keys.");
			}
			idColumn = keys[0].getColumnName();
		}
		
		@Override
		public String getFeatureKey() {
			return featureKey;
		}

		@Override
		public void apply(DBInterface db) throws SQLException {
			// Table and column names are put directly into the SQL text; only the values are bound
			// as parameters.
			List<List<Object>> results = db.runQuery(String.format("SELECT %s, %s FROM %s", idColumn, plainColumn, table));
			for (List<Object> row : results) {				
				Long id = TypeUtilities.toLong(row.get(0));
				String plain = (String)row.get(1);
				// Blank or null plain values are skipped and stay as they are in the plain column.
				if( StringUtils.isNotBlank(plain)){
					try {
						String cipher = GatewaySec.encrypt(plain, GatewaySec.customKeyOrDefault());
						// clear the plain column and store the encrypted value
						db.runPrepUpdate(String.format("UPDATE %s SET %s = NULL, %s = ? WHERE %s = ?", table, plainColumn, cipherColumn, idColumn), cipher, id);
					} catch (Exception ex) {
						// If a row fails, it is logged and left unchanged, and the conversion goes
						// on with the next row.
						LogUtil.getLogger("DatasourceRecord").error("Unable to encode.",ex);
					}
				}				
			}
		}
		
	}

}
