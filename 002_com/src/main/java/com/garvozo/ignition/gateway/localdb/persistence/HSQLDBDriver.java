package com.garvozo.ignition.gateway.localdb.persistence;

import fenmevik.dataset.SFieldBlob;
import fenmevik.dataset.SFieldBooleanBit;
import fenmevik.dataset.SFieldLong;
import fenmevik.dataset.SFieldScalar;
import fenmevik.drivers.SDriverHSQL;

/**
 *  HSQLDB driver that maps long fields to BIGINT, blob fields to BLOB(20M) and boolean bit fields to BOOLEAN.
 *  Other fields use their default sql data type.
 */
public class HSQLDBDriver extends SDriverHSQL {

	/**
	 * @see fenmevik.drivers.SDriverHSQL#columnTypeSQL(fenmevik.dataset.SFieldScalar, java.lang.String)
	 */
	@Override
	protected String columnTypeSQL(SFieldScalar field, String defalt) {
			// The default argument is ignored; the type comes only from the kind of field.
			return getColumnTypeSQL(field);
	}//columnTypeSQL
	
	/**
	 * The checks run in this order. Long, blob and boolean-bit fields get fixed types, and every
	 * other field uses its own default type, e.g. EnumField gives VARCHAR(1024).
	 */
	public static String getColumnTypeSQL(SFieldScalar field) {

		if (field instanceof SFieldLong) {
			return "BIGINT";
		}if (field instanceof SFieldBlob) {
			return "BLOB(20M)";
		}if (field instanceof SFieldBooleanBit) {
			return "BOOLEAN";
		}else
			return field.defaultSqlDataType(); // else use the field's default type
	}//getColumnTypeSQL
	
	
}//HSQLDBDriver
