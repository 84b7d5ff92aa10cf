package com.garvozo.ignition.common.gateway;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A series of maps for conversion between JDBC types, SQL type flags,
 * Ignition common's data types, and generic .NET types.
 *
 */
public class TypeMappings {

    /**
     * A mapping from data type name to the appropriate class. The reverse lookup is a
     * complicated mapping.
     */
    public static final Map<String, Class<?>> STRING_TO_CLASS;

    static {
        // Both "Double" and "Decimal" give Double.class, so this map is not reversible:
        // CLASS_TO_STRING sends Double.class back to "Decimal", turning "Double" into "Decimal" on
        // a round trip.
        Map<String, Class<?>> m = new HashMap<>();
        m.put("Int16", Short.class);
        m.put("Int32", Integer.class);
        m.put("Int64", Long.class);
        m.put("Single", Float.class);
        m.put("Double", Double.class);
        m.put("Decimal", Double.class);
        m.put("String", String.class);
        m.put("DateTime", Date.class);
        m.put("Byte[]", byte[].class);
        m.put("Boolean", Boolean.class);
        m.put("Object", Object.class);
        // The builder map never escapes, so the wrapped view is effectively immutable; put on it
        // throws UnsupportedOperationException.
        STRING_TO_CLASS = Collections.unmodifiableMap(m);
    }

    /**
     * A mapping from Java class to string .NET type names.
     */
    public static final Map<Class<?>, String> CLASS_TO_STRING;

    static {
        // Primitive and boxed classes are both keyed because get matches the exact Class; Byte has
        // no name of its own and widens to "Int16". An unlisted class, such as Character, returns
        // null.
        Map<Class<?>, String> m = new HashMap<>();
        m.put(Byte.class, "Int16");
        m.put(byte.class, "Int16");
        m.put(Short.class, "Int16");
        m.put(short.class, "Int16");
        m.put(Integer.class, "Int32");
        m.put(int.class, "Int32");
        m.put(Long.class, "Int64");
        m.put(long.class, "Int64");
        m.put(Boolean.class, "Boolean");
        m.put(boolean.class, "Boolean");
        m.put(Float.class, "Single");
        m.put(float.class, "Single");
        m.put(Double.class, "Decimal");
        m.put(double.class, "Decimal");
        m.put(String.class, "String");
        m.put(byte[].class, "Byte[]");
        m.put(Date.class, "DateTime");
        m.put(Timestamp.class, "DateTime");
        m.put(Object.class, "Object");

        CLASS_TO_STRING = Collections.unmodifiableMap(m);
    }

    /**
     * A mapping from Java classes to the JDBC type flags.
     */
    public static final Map<Class<?>, Integer> CLASS_TO_SQLTYPE;

    static {
        // Lookups match the exact class, so a subclass such as java.sql.Date finds nothing, while
        // Timestamp has its own entry.
        Map<Class<?>, Integer> c = new HashMap<>();
        // byte maps to TINYINT, which is read with getShort, so Byte.class yields a Short.
        c.put(byte.class, java.sql.Types.TINYINT);
        c.put(Byte.class, java.sql.Types.TINYINT);
        c.put(short.class, java.sql.Types.SMALLINT);
        c.put(Short.class, java.sql.Types.SMALLINT);
        c.put(int.class, java.sql.Types.INTEGER);
        c.put(Integer.class, java.sql.Types.INTEGER);
        c.put(long.class, java.sql.Types.BIGINT);
        c.put(Long.class, java.sql.Types.BIGINT);
        c.put(boolean.class, java.sql.Types.BOOLEAN);
        c.put(Boolean.class, java.sql.Types.BOOLEAN);
        // float maps to DOUBLE, so reading with Float.class goes through getDouble and returns a
        // Double, not a Float.
        c.put(float.class, java.sql.Types.DOUBLE);
        c.put(Float.class, java.sql.Types.DOUBLE);
        c.put(double.class, java.sql.Types.DOUBLE);
        c.put(Double.class, java.sql.Types.DOUBLE);
        c.put(String.class, java.sql.Types.VARCHAR);
        c.put(byte[].class, java.sql.Types.BLOB);
        // Date.class reads through getTimestamp, so the value returned is a java.sql.Timestamp.
        c.put(Date.class, java.sql.Types.TIMESTAMP);
        c.put(Timestamp.class, java.sql.Types.TIMESTAMP);
        c.put(Object.class, java.sql.Types.JAVA_OBJECT);

        CLASS_TO_SQLTYPE = Collections.unmodifiableMap(c);
    }

    /**
     * A mapping from SQL type flags to string .NET type names.
     */
    public static final Map<Integer, String> SQLTYPE_TO_STRING;

    static {
        // The key set here, in SQLTYPE_TO_CLASS and in the switch of getValueFromResultSet should
        // stay the same; a code present in a map but missing from the switch throws
        // IllegalArgumentException when read.
        Map<Integer, String> m = new HashMap<>();
        m.put(java.sql.Types.BIGINT, "Int64");
        m.put(java.sql.Types.INTEGER, "Int32");
        m.put(java.sql.Types.SMALLINT, "Int16");
        m.put(java.sql.Types.TINYINT, "Int16");
        m.put(java.sql.Types.BIT, "Boolean");
        m.put(java.sql.Types.BOOLEAN, "Boolean");
        m.put(java.sql.Types.DECIMAL, "Decimal");
        m.put(java.sql.Types.NUMERIC, "Decimal");
        m.put(java.sql.Types.DOUBLE, "Double");
        m.put(java.sql.Types.FLOAT, "Double");
        m.put(java.sql.Types.REAL, "Single");
        m.put(java.sql.Types.VARCHAR, "String");
        m.put(java.sql.Types.CHAR, "String");
        m.put(java.sql.Types.LONGVARCHAR, "String");
        // OTHER and NULL fall back to text, matching the getString read used for them.
        m.put(java.sql.Types.OTHER, "String");
        m.put(java.sql.Types.NULL, "String");
        m.put(java.sql.Types.DATE, "DateTime");
        m.put(java.sql.Types.TIME, "DateTime");
        m.put(java.sql.Types.TIMESTAMP, "DateTime");
        m.put(java.sql.Types.BLOB, "Byte[]");
        m.put(java.sql.Types.CLOB, "String");
        m.put(java.sql.Types.VARBINARY, "Byte[]");
        m.put(java.sql.Types.LONGVARBINARY, "Byte[]");
        m.put(java.sql.Types.BINARY, "Byte[]");
        m.put(java.sql.Types.JAVA_OBJECT, "Object");
        m.put(java.sql.Types.ROWID, "Int64");
        m.put(java.sql.Types.NVARCHAR, "String");
        m.put(java.sql.Types.NCHAR, "String");
        m.put(java.sql.Types.LONGNVARCHAR, "String");
        m.put(java.sql.Types.NCLOB, "String");
        m.put(java.sql.Types.SQLXML, "String");
        // vendor-specific timestamp type codes
        m.put(-100, "DateTime");
        m.put(-101, "DateTime");
        m.put(-102, "DateTime");

        SQLTYPE_TO_STRING = Collections.unmodifiableMap(m);
    }

    /**
     * A mapping from SQL type flags to Java classes.
     */
    public static final Map<Integer, Class<?>> SQLTYPE_TO_CLASS;

    static {
        Map<Integer, Class<?>> map = new HashMap<>();
        map.put(java.sql.Types.BIGINT, Long.class);
        map.put(java.sql.Types.INTEGER, Integer.class);
        map.put(java.sql.Types.SMALLINT, Short.class);
        map.put(java.sql.Types.TINYINT, Short.class);
        map.put(java.sql.Types.BIT, Boolean.class);
        map.put(java.sql.Types.BOOLEAN, Boolean.class);
        map.put(java.sql.Types.DECIMAL, Double.class);
        map.put(java.sql.Types.NUMERIC, Double.class);
        map.put(java.sql.Types.DOUBLE, Double.class);
        map.put(java.sql.Types.FLOAT, Double.class);
        map.put(java.sql.Types.REAL, Float.class);
        map.put(java.sql.Types.VARCHAR, String.class);
        map.put(java.sql.Types.CHAR, String.class);
        map.put(java.sql.Types.LONGVARCHAR, String.class);
        map.put(java.sql.Types.OTHER, String.class);
        map.put(java.sql.Types.NULL, String.class);
        map.put(java.sql.Types.DATE, Date.class);
        map.put(java.sql.Types.TIME, Date.class);
        map.put(java.sql.Types.TIMESTAMP, Date.class);
        map.put(java.sql.Types.BLOB, byte[].class);
        map.put(java.sql.Types.CLOB, String.class);
        map.put(java.sql.Types.VARBINARY, byte[].class);
        map.put(java.sql.Types.LONGVARBINARY, byte[].class);
        map.put(java.sql.Types.BINARY, byte[].class);
        map.put(java.sql.Types.JAVA_OBJECT, Object.class);
        map.put(java.sql.Types.ROWID, Long.class);
        map.put(java.sql.Types.NVARCHAR, String.class);
        map.put(java.sql.Types.NCHAR, String.class);
        map.put(java.sql.Types.LONGNVARCHAR, String.class);
        map.put(java.sql.Types.NCLOB, String.class);
        map.put(java.sql.Types.SQLXML, String.class);
        // vendor-specific timestamp type codes
        map.put(-100, Timestamp.class);
        map.put(-101, Timestamp.class);
        map.put(-102, Timestamp.class);

        SQLTYPE_TO_CLASS = Collections.unmodifiableMap(map);
    }

    /**
     * Retrieves and returns a value from a ResultSet column using the correct
     * accessor method for the SQL type mapped to the given Java class.
     * 
     * @param rs the ResultSet
     * @param colIdx the column index (1-based index)
     * @param javaClass the Java class to return
     * @return the value of the field, or {@code null} if the retrieved value is flagged
     *   to be SQL {@code NULL}
     * @throws SQLException if a database error occurs
     * @throws IllegalArgumentException if the class has no known SQL type
     */
    public static Object getValueFromResultSet(ResultSet rs, int colIdx, Class<?> javaClass) throws SQLException {
        // A null or unlisted class gives a null code and the exception below; no column is read
        // first.
        Integer typeCode = CLASS_TO_SQLTYPE.get(javaClass);
        if (typeCode == null) throw new IllegalArgumentException("Unknown class: " + javaClass);
            
        return getValueFromResultSet(rs, colIdx, typeCode.intValue());
    }

    /**
     * Retrieves and returns a value from a ResultSet column using the correct
     * accessor method.
     * 
     * @param rs the ResultSet
     * @param colIdx the column index (1-based index)
     * @param typeCode the SQL type code
     * @return the value of the field, or {@code null} if the retrieved value is flagged
     *   to be SQL {@code NULL}
     * @throws SQLException if a database error occurs
     * @throws IllegalArgumentException if the type code is unknown
     */
    public static Object getValueFromResultSet(ResultSet rs, int colIdx, int typeCode) throws SQLException {
        Object ret;

        // An unknown code throws before anything is read from rs.
        switch (typeCode) {
        case java.sql.Types.BIGINT:
        case java.sql.Types.ROWID:
            // Primitive getters return 0 or false for SQL NULL; the wasNull check at the end
            // restores null. Autoboxing turns the result into Long, Integer and so on.
            ret = rs.getLong(colIdx);
            break;
        case java.sql.Types.INTEGER:
            ret = rs.getInt(colIdx);
            break;
        case java.sql.Types.SMALLINT:
        case java.sql.Types.TINYINT:
            ret = rs.getShort(colIdx);
            break;
        case java.sql.Types.BIT:
        case java.sql.Types.BOOLEAN:
            ret = rs.getBoolean(colIdx);
            break;
        case java.sql.Types.DECIMAL:
        case java.sql.Types.NUMERIC:
            // DECIMAL and NUMERIC pass through double, so digits beyond its precision are rounded:
            // 12345678901234567890 comes back as 1.2345678901234567E19.
            ret = rs.getDouble(colIdx);
            break;
        case java.sql.Types.DOUBLE:
        case java.sql.Types.FLOAT:
            ret = rs.getDouble(colIdx);
            break;
        case java.sql.Types.REAL:
            ret = rs.getFloat(colIdx);
            break;
        case java.sql.Types.VARCHAR:
        case java.sql.Types.CHAR:
        case java.sql.Types.LONGVARCHAR:
        case java.sql.Types.NULL:
        case java.sql.Types.LONGNVARCHAR:
        case java.sql.Types.OTHER:
        case java.sql.Types.SQLXML:
        case java.sql.Types.NCHAR:
        case java.sql.Types.NCLOB:
        case java.sql.Types.NVARCHAR:
            ret = rs.getString(colIdx);
            break;
        case java.sql.Types.DATE:
        case java.sql.Types.TIME:
        case java.sql.Types.TIMESTAMP:
        // vendor-specific timestamp type codes
        case -100:
        case -101:
        case -102:
            // DATE and TIME columns are read as Timestamp too, so the value is always a
            // java.sql.Timestamp or null.
            ret = rs.getTimestamp(colIdx);
            break;
        case java.sql.Types.BLOB:
        case java.sql.Types.VARBINARY:
        case java.sql.Types.LONGVARBINARY:
        case java.sql.Types.BINARY:
            ret = rs.getBytes(colIdx);
            break;
        case java.sql.Types.CLOB:
            ret = rs.getString(colIdx);
            break;
        case java.sql.Types.JAVA_OBJECT:
            ret = rs.getObject(colIdx);
            break;
        default:
            throw new IllegalArgumentException("Unknown SQL type: " + typeCode);
        }

        // wasNull reports on the last column read, so it must follow the single getter above with
        // no other read between.
        return rs.wasNull() ? null : ret;
    }
    
    private TypeMappings() {
        // Suppress constructor
    }
}
