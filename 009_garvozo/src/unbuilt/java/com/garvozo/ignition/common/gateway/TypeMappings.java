/*
 * Keeps fixed lookup tables linking wire type names, Java classes and java.sql.Types codes, plus a
 * few Oracle timestamp codes. The static block builds each table once and wraps it unmodifiable.
 * getValueFromResultSet reads one column using the typed ResultSet getter chosen by a type code.
 * Its Class overload first turns the class into a code through CLASS_TO_SQLTYPE. The private
 * constructor means all use goes through the static members.
 */
package com.garvozo.ignition.common.gateway;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TypeMappings {

	/**
	 * Helper map to get from wire type to class
	 */
	public static final Map<String, Class<?>> STRING_TO_CLASS;
	
	/**
	 * Helper map to get from class to name for type 
	 */
	public static final Map<Class<?>, String> CLASS_TO_STRING;

	/**
	 * Helper map to get from class to sql type code
	 */
	public static final Map<Class<?>, Integer> CLASS_TO_SQLTYPE;
	
	/**
	 * Helper map to get a wire type from a sql type.
	 */
	public static final Map<Integer, String> SQLTYPE_TO_STRING;

	/**
	 * Helper map to get a class from a sql type.
	 */
	public static final Map<Integer, Class<?>> SQLTYPE_TO_CLASS;
	
	static {
		Map<String,Class<?>> string_to_types = new HashMap<String,Class<?>>();
		string_to_types.put("Int16", Short.class);
		string_to_types.put("Int32", Integer.class);
		string_to_types.put("Int64", Long.class);
		string_to_types.put("Single", Float.class);
		string_to_types.put("Double", Double.class);
		string_to_types.put("Decimal", Double.class);
		string_to_types.put("String", String.class);
		string_to_types.put("DateTime", Date.class);
		string_to_types.put("Byte[]", byte[].class);
		string_to_types.put("Boolean", Boolean.class);
		string_to_types.put("Object", Object.class);
		STRING_TO_CLASS = Collections.unmodifiableMap(string_to_types);

		HashMap<Class<?>,String> types_to_strings = new HashMap<Class<?>,String>();
		types_to_strings.put(Byte.class, "Int16");
		types_to_strings.put(byte.class, "Int16");
		types_to_strings.put(Short.class, "Int16");
		types_to_strings.put(short.class, "Int16");
		types_to_strings.put(Integer.class, "Int32");
		types_to_strings.put(int.class, "Int32");
		types_to_strings.put(Long.class, "Int64");
		types_to_strings.put(long.class, "Int64");
		types_to_strings.put(Boolean.class, "Boolean");
		types_to_strings.put(boolean.class, "Boolean");
		types_to_strings.put(Float.class, "Single");
		types_to_strings.put(float.class, "Single");
		// Double maps to "Decimal" here, while SQLTYPE_TO_STRING names DOUBLE columns "Double".
		// Both names resolve back to Double.class.
		types_to_strings.put(Double.class, "Decimal");
		types_to_strings.put(double.class, "Decimal");
		types_to_strings.put(String.class, "String");
		types_to_strings.put(byte[].class, "Byte[]");
		types_to_strings.put(Date.class, "DateTime");
		types_to_strings.put(Timestamp.class, "DateTime");
		types_to_strings.put(Object.class, "Object");

		CLASS_TO_STRING = Collections.unmodifiableMap(types_to_strings);
		
		Map<Class<?>, Integer> class_to_sql_types = new HashMap<Class<?>, Integer>();
		class_to_sql_types.put(byte.class, Types.TINYINT);
		class_to_sql_types.put(Byte.class, Types.TINYINT);
		class_to_sql_types.put(short.class, Types.SMALLINT);
		class_to_sql_types.put(Short.class, Types.SMALLINT);
		class_to_sql_types.put(int.class, Types.INTEGER);
		class_to_sql_types.put(Integer.class, Types.INTEGER);
		class_to_sql_types.put(long.class, Types.BIGINT);
		class_to_sql_types.put(Long.class, Types.BIGINT);
		class_to_sql_types.put(boolean.class, Types.BOOLEAN);
		class_to_sql_types.put(Boolean.class, Types.BOOLEAN);
		// Float classes map to Types.DOUBLE, so a read through the Class overload returns a
		// Double: Float.class gives DOUBLE, which selects rs.getDouble.
		class_to_sql_types.put(float.class, Types.DOUBLE);
		class_to_sql_types.put(Float.class, Types.DOUBLE);
		class_to_sql_types.put(double.class, Types.DOUBLE);
		class_to_sql_types.put(Double.class, Types.DOUBLE);
		class_to_sql_types.put(String.class, Types.VARCHAR);
		class_to_sql_types.put(byte[].class, Types.BLOB);
		class_to_sql_types.put(Date.class, Types.TIMESTAMP);
		class_to_sql_types.put(Timestamp.class, Types.TIMESTAMP);
		class_to_sql_types.put(Object.class, Types.JAVA_OBJECT);
		CLASS_TO_SQLTYPE = Collections.unmodifiableMap(class_to_sql_types);

		Map<Integer, String> sql_type_names = new HashMap<Integer, String>();
		sql_type_names.put(Types.BIGINT, "Int64");
		sql_type_names.put(Types.INTEGER, "Int32");
		sql_type_names.put(Types.SMALLINT, "Int16");
		sql_type_names.put(Types.TINYINT, "Int16");
		sql_type_names.put(Types.BIT, "Boolean");
		sql_type_names.put(Types.BOOLEAN, "Boolean");
		sql_type_names.put(Types.DECIMAL, "Decimal");
		sql_type_names.put(Types.NUMERIC, "Decimal");
		sql_type_names.put(Types.DOUBLE, "Double");
		sql_type_names.put(Types.FLOAT, "Double");
		// REAL is mapped to Single here while FLOAT maps to Double; this and SQLTYPE_TO_CLASS must
		// stay consistent with each other.
		sql_type_names.put(Types.REAL, "Single");
		sql_type_names.put(Types.CHAR, "String");
		sql_type_names.put(Types.VARCHAR, "String");
		sql_type_names.put(Types.LONGVARCHAR , "String");
		sql_type_names.put(Types.OTHER , "String");
		sql_type_names.put(Types.NULL, "String");
		sql_type_names.put(Types.DATE, "DateTime");
		sql_type_names.put(Types.TIME, "DateTime");
		sql_type_names.put(Types.TIMESTAMP, "DateTime");
		sql_type_names.put(Types.BINARY, "Byte[]");
		sql_type_names.put(Types.CLOB, "String");
		sql_type_names.put(Types.VARBINARY, "Byte[]");
		sql_type_names.put(Types.LONGVARBINARY, "Byte[]");
		sql_type_names.put(Types.BLOB, "Byte[]");
		sql_type_names.put(Types.JAVA_OBJECT, "Object");

		sql_type_names.put(-8, "Int64");  // ROWID (java.sql.Types.ROWID)
		sql_type_names.put(-9, "String"); // NVARCHAR (java.sql.Types.NVARCHAR)
		sql_type_names.put(-15, "String"); // NCHAR (java.sql.Types.NCHAR)
		sql_type_names.put(-16, "String"); // LONGNVARCHAR (java.sql.Types.LONGNVARCHAR)
		sql_type_names.put(2011, "String"); // NCLOB (java.sql.Types.NCLOB)
		sql_type_names.put(2009, "String"); // SQLXML (java.sql.Types.SQLXML)
		
		// Oracle JDBC driver timestamp types
		sql_type_names.put(-100, "DateTime"); // TIMESTAMPNS (oracle.jdbc.OracleTypes.TIMESTAMPNS)
		sql_type_names.put(-101, "DateTime"); // TIMESTAMPTZ (oracle.jdbc.OracleTypes.TIMESTAMPTZ)
		sql_type_names.put(-102, "DateTime"); // TIMESTAMPLTZ (oracle.jdbc.OracleTypes.TIMESTAMPLTZ)
		
		SQLTYPE_TO_STRING = Collections.unmodifiableMap(sql_type_names);
		
		// This map uses the same 34 codes as SQLTYPE_TO_STRING and as the switch cases in
		// getValueFromResultSet. A code added to one must be added to the others, or a code could
		// name a class yet fail to read.
		Map<Integer, Class<?>> map = new HashMap<Integer, Class<?>>();
		map.put(Types.BIGINT, Long.class);
		map.put(Types.INTEGER, Integer.class);
		map.put(Types.SMALLINT, Short.class);
		map.put(Types.TINYINT, Short.class);
		map.put(Types.BIT, Boolean.class);
		map.put(Types.BOOLEAN, Boolean.class);
		map.put(Types.DECIMAL, Double.class);
		map.put(Types.NUMERIC, Double.class);
		map.put(Types.DOUBLE, Double.class);
		map.put(Types.FLOAT, Double.class);
		map.put(Types.REAL, Float.class);
		map.put(Types.CHAR, String.class);
		map.put(Types.VARCHAR, String.class);
		map.put(Types.LONGVARCHAR , String.class);
		map.put(Types.OTHER , String.class);
		map.put(Types.NULL, String.class);
		map.put(Types.DATE, Date.class);
		map.put(Types.TIME, Date.class);
		map.put(Types.TIMESTAMP, Date.class);
		map.put(Types.BINARY, byte[].class);
		map.put(Types.CLOB, String.class);
		map.put(Types.VARBINARY, byte[].class);
		map.put(Types.LONGVARBINARY, byte[].class);
		map.put(Types.BLOB, byte[].class);
		map.put(Types.JAVA_OBJECT, Object.class);

		map.put(-8, Long.class);  // ROWID (java.sql.Types.ROWID)
		map.put(-9, String.class); // NVARCHAR (java.sql.Types.NVARCHAR)
		map.put(-15, String.class); // NCHAR (java.sql.Types.NCHAR)
		map.put(-16, String.class); // LONGNVARCHAR (java.sql.Types.LONGNVARCHAR)
		map.put(2011, String.class); // NCLOB (java.sql.Types.NCLOB)
		map.put(2009, String.class); // SQLXML (java.sql.Types.SQLXML)
		
		// Oracle JDBC driver timestamp types
		map.put(-100, Timestamp.class); // TIMESTAMPNS (oracle.jdbc.OracleTypes.TIMESTAMPNS)
		map.put(-101, Timestamp.class); // TIMESTAMPTZ (oracle.jdbc.OracleTypes.TIMESTAMPTZ)
		map.put(-102, Timestamp.class); // TIMESTAMPLTZ (oracle.jdbc.OracleTypes.TIMESTAMPLTZ)
		
		
		SQLTYPE_TO_CLASS = Collections.unmodifiableMap(map);
	}

	/**
	 * An unlisted class throws IllegalArgumentException before the result set is touched. Every
	 * code stored in CLASS_TO_SQLTYPE has a case below, so a listed class never reaches the
	 * default branch. Example: int.class gives INTEGER, which selects rs.getInt.
	 */
	public static Object getValueFromResultSet(ResultSet rs, int colIdx, Class<?> javaClass) throws SQLException {
		Integer typeCode = CLASS_TO_SQLTYPE.get(javaClass);
		if( typeCode == null )
			throw new IllegalArgumentException("Unknown class: " + javaClass);
		return getValueFromResultSet(rs, colIdx, typeCode);
	}


	/**
	 * colIdx is passed unchanged to each getter. The primitive results are auto-boxed into ret, so
	 * TINYINT and SMALLINT come back as Short, matching SQLTYPE_TO_CLASS.
	 */
	public static Object getValueFromResultSet(ResultSet rs, int colIdx, int typeCode) throws SQLException {
		Object ret=null;
		switch(typeCode) {
			case Types.TINYINT:
			case Types.SMALLINT:
				ret = rs.getShort(colIdx);
				break;
			case Types.INTEGER:
				ret = rs.getInt(colIdx);
				break;
			case Types.BIGINT:
			// ROWID is read as a long, which agrees with the Long.class entry for the same code.
			case -8:  // ROWID (java.sql.Types.ROWID)
				ret = rs.getLong(colIdx);
				break;
			case Types.BOOLEAN:
			case Types.BIT:
				ret = rs.getBoolean(colIdx);
				break;
			// REAL alone is read as float, while FLOAT is read with the double getter, matching
			// the Float and Double entries in SQLTYPE_TO_CLASS.
			case Types.REAL:
				ret = rs.getFloat(colIdx);
				break;
			case Types.FLOAT:
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.DOUBLE:
				ret = rs.getDouble(colIdx);
				break;

			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			// OTHER and NULL columns are read as text, in line with their String entries in both
			// maps.
			case Types.OTHER:
			case Types.NULL:
			case Types.CLOB:
			case -9: // NVARCHAR (java.sql.Types.NVARCHAR)
			case -15: // NCHAR (java.sql.Types.NCHAR)
			case -16: // LONGNVARCHAR (java.sql.Types.LONGNVARCHAR)
			case 2011: // NCLOB (java.sql.Types.NCLOB)
			case 2009: // SQLXML (java.sql.Types.SQLXML)
				ret = rs.getString(colIdx);
				break;

			// getTimestamp returns a Timestamp, which is a java.util.Date subclass, so DATE and
			// TIME values still match the Date.class entry.
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
				// Need to use ts to preserve millis
				ret = rs.getTimestamp(colIdx);
				break;

			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				ret = rs.getBytes(colIdx);
				break;

			case Types.JAVA_OBJECT:
				ret = rs.getObject(colIdx);
				break;
				
			// The Oracle timestamp codes are read the same way as TIMESTAMP, giving the Timestamp
			// values that SQLTYPE_TO_CLASS lists for them.
			case -100:  // TIMESTAMPNS
			case -101:  // TIMESTAMPTZ
			case -102:  // TIMESTAMPLTZ
				// Need to use ts to preserve millis
				ret = rs.getTimestamp(colIdx);
				break;
						
			default:
				throw new IllegalArgumentException("Unknown SQL type: " + typeCode);
		}

		// Can't trust getXXX returning NULL for all types, gotta do this check.
		if(rs.wasNull()) ret = null;
		// wasNull reports on the last column read, so the check only works directly after the
		// getter. For example, getInt on a NULL column returns 0, boxed as Integer 0, and the
		// check turns it back into null.
		return ret;
	}



	/**
	 * No instances are made; every member is static.
	 */
	private TypeMappings() {}
}
