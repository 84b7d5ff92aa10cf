/*
 * Translates among Java classes, JDBC type codes from java.sql.Types and a small set of type names
 * such as "Int32" and "DateTime", and reads one ResultSet column as the matching Java value. The
 * maps are immutable lookups built when the class loads. The class-based getValueFromResultSet
 * goes through CLASS_TO_SQLTYPE to the code-based one, which picks a typed getter and turns SQL
 * NULL into null. The maps are not inverses of each other, because several keys share a value, so
 * a round trip can change the type.
 */
package com.garvozo.ignition.common.gateway;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Map;

public class TypeMappings {

    /**
     * Maps type names to boxed classes; "Double" and "Decimal" both give Double.class, and
     * Map.ofEntries makes the map immutable and rejects duplicate keys when the class loads.
     */
    public static final Map<String, Class<?>> STRING_TO_CLASS = Map.ofEntries(
        Map.entry("Int16",   Short.class),
        Map.entry("Int32",   Integer.class),
        Map.entry("Int64",   Long.class),
        Map.entry("Single",  Float.class),
        Map.entry("Double",  Double.class),
        Map.entry("Decimal", Double.class),
        Map.entry("String",  String.class),
        Map.entry("DateTime",Date.class),
        Map.entry("Byte[]",  byte[].class),
        Map.entry("Boolean", Boolean.class),
        Map.entry("Object",  Object.class)
    );

    /**
     * Primitive and boxed forms share a name, Byte is widened to "Int16", and Double becomes
     * "Decimal", so Double.class maps to "Decimal" and back to Double.class, never to "Double".
     */
    public static final Map<Class<?>, String> CLASS_TO_STRING = Map.ofEntries(
        Map.entry(Byte.class,      "Int16"),
        Map.entry(byte.class,      "Int16"),
        Map.entry(Short.class,     "Int16"),
        Map.entry(short.class,     "Int16"),
        Map.entry(Integer.class,   "Int32"),
        Map.entry(int.class,       "Int32"),
        Map.entry(Long.class,      "Int64"),
        Map.entry(long.class,      "Int64"),
        Map.entry(Boolean.class,   "Boolean"),
        Map.entry(boolean.class,   "Boolean"),
        Map.entry(Float.class,     "Single"),
        Map.entry(float.class,     "Single"),
        Map.entry(Double.class,    "Decimal"),
        Map.entry(double.class,    "Decimal"),
        Map.entry(String.class,    "String"),
        Map.entry(byte[].class,    "Byte[]"),
        Map.entry(Date.class,      "DateTime"),
        Map.entry(Timestamp.class, "DateTime"),
        Map.entry(Object.class,    "Object")
    );

    /**
     * Drives the class-based reader: float and Float map to DOUBLE, so they are read with
     * getDouble, and Date and Timestamp both map to TIMESTAMP. A class missing here, such as
     * Character, makes that reader throw.
     */
    public static final Map<Class<?>, Integer> CLASS_TO_SQLTYPE = Map.ofEntries(
        Map.entry(byte.class,      Types.TINYINT),
        Map.entry(Byte.class,      Types.TINYINT),
        Map.entry(short.class,     Types.SMALLINT),
        Map.entry(Short.class,     Types.SMALLINT),
        Map.entry(int.class,       Types.INTEGER),
        Map.entry(Integer.class,   Types.INTEGER),
        Map.entry(long.class,      Types.BIGINT),
        Map.entry(Long.class,      Types.BIGINT),
        Map.entry(boolean.class,   Types.BOOLEAN),
        Map.entry(Boolean.class,   Types.BOOLEAN),
        Map.entry(float.class,     Types.DOUBLE),
        Map.entry(Float.class,     Types.DOUBLE),
        Map.entry(double.class,    Types.DOUBLE),
        Map.entry(Double.class,    Types.DOUBLE),
        Map.entry(String.class,    Types.VARCHAR),
        Map.entry(byte[].class,    Types.BLOB),
        Map.entry(Date.class,      Types.TIMESTAMP),
        Map.entry(Timestamp.class, Types.TIMESTAMP),
        Map.entry(Object.class,    Types.JAVA_OBJECT)
    );

    // -100, -101 and -102 are vendor-specific timestamp type codes
    public static final Map<Integer, String> SQLTYPE_TO_STRING = Map.ofEntries(
        Map.entry(Types.BIGINT,                 "Int64"),
        Map.entry(Types.INTEGER,                "Int32"),
        Map.entry(Types.SMALLINT,               "Int16"),
        Map.entry(Types.TINYINT,                "Int16"),
        Map.entry(Types.BIT,                    "Boolean"),
        Map.entry(Types.BOOLEAN,                "Boolean"),
        Map.entry(Types.DECIMAL,                "Decimal"),
        Map.entry(Types.NUMERIC,                "Decimal"),
        Map.entry(Types.DOUBLE,                 "Double"),
        Map.entry(Types.FLOAT,                  "Single"),
        Map.entry(Types.REAL,                   "Double"),
        Map.entry(Types.VARCHAR,                "String"),
        Map.entry(Types.CHAR,                   "String"),
        Map.entry(Types.LONGVARCHAR,            "String"),
        Map.entry(Types.OTHER,                  "String"),
        Map.entry(Types.NULL,                   "String"),
        Map.entry(Types.TIMESTAMP,              "DateTime"),
        Map.entry(Types.TIME,                   "DateTime"),
        Map.entry(Types.DATE,                   "DateTime"),
        Map.entry(Types.BLOB,                   "Byte[]"),
        Map.entry(Types.CLOB,                   "String"),
        Map.entry(Types.BINARY,                 "Byte[]"),
        Map.entry(Types.LONGVARBINARY,          "Byte[]"),
        Map.entry(Types.VARBINARY,              "Byte[]"),
        Map.entry(Types.JAVA_OBJECT,            "Object"),
        Map.entry(Types.ROWID,                  "Int64"),
        Map.entry(Types.NVARCHAR,               "String"),
        Map.entry(Types.NCHAR,                  "String"),
        Map.entry(Types.LONGNVARCHAR,           "String"),
        Map.entry(Types.NCLOB,                  "String"),
        Map.entry(Types.SQLXML,                 "String"),
        Map.entry(-100,                         "DateTime"),
        Map.entry(-101,                         "DateTime"),
        Map.entry(-102,                         "DateTime")
    );

    /**
     * Mirrors SQLTYPE_TO_STRING with classes; FLOAT gives Float but REAL gives Double, and the
     * three negative codes give Timestamp while DATE, TIME and TIMESTAMP give Date.
     */
    public static final Map<Integer, Class<?>> SQLTYPE_TO_CLASS = Map.ofEntries(
        Map.entry(Types.BIGINT,                  Long.class),
        Map.entry(Types.INTEGER,                 Integer.class),
        Map.entry(Types.SMALLINT,                Short.class),
        Map.entry(Types.TINYINT,                 Short.class),
        Map.entry(Types.BIT,                     Boolean.class),
        Map.entry(Types.BOOLEAN,                 Boolean.class),
        Map.entry(Types.DECIMAL,                 Double.class),
        Map.entry(Types.NUMERIC,                 Double.class),
        Map.entry(Types.DOUBLE,                  Double.class),
        Map.entry(Types.FLOAT,                   Float.class),
        Map.entry(Types.REAL,                    Double.class),
        Map.entry(Types.VARCHAR,                 String.class),
        Map.entry(Types.CHAR,                    String.class),
        Map.entry(Types.LONGVARCHAR,             String.class),
        Map.entry(Types.OTHER,                   String.class),
        Map.entry(Types.NULL,                    String.class),
        Map.entry(Types.TIMESTAMP,               Date.class),
        Map.entry(Types.TIME,                    Date.class),
        Map.entry(Types.DATE,                    Date.class),
        Map.entry(Types.BLOB,                    byte[].class),
        Map.entry(Types.CLOB,                    String.class),
        Map.entry(Types.BINARY,                  byte[].class),
        Map.entry(Types.LONGVARBINARY,           byte[].class),
        Map.entry(Types.VARBINARY,               byte[].class),
        Map.entry(Types.JAVA_OBJECT,             Object.class),
        Map.entry(Types.ROWID,                   Long.class),
        Map.entry(Types.NVARCHAR,                String.class),
        Map.entry(Types.NCHAR,                   String.class),
        Map.entry(Types.LONGNVARCHAR,            String.class),
        Map.entry(Types.NCLOB,                   String.class),
        Map.entry(Types.SQLXML,                  String.class),
        Map.entry(-100,                          Timestamp.class),
        Map.entry(-101,                          Timestamp.class),
        Map.entry(-102,                          Timestamp.class)
    );

    /**
     * Looks up the JDBC code for the class and delegates; for example, Integer.class gives INTEGER
     * and a getInt read, while Float.class gives DOUBLE, so the value comes back as a Double.
     */
    public static Object getValueFromResultSet(ResultSet rs, int colIdx, Class<?> javaClass)
        throws SQLException {
        Integer typeCode = CLASS_TO_SQLTYPE.get(javaClass);

        // Classes outside CLASS_TO_SQLTYPE are rejected here rather than reaching the switch.
        if (typeCode == null) {
            throw new IllegalArgumentException("Unknown class: " + javaClass);
        } else {
            return getValueFromResultSet(rs, colIdx, typeCode);
        }
    }

    /**
     * Reads column colIdx (1-based, as in JDBC) with the getter that matches typeCode, boxes
     * primitives, and returns null for SQL NULL.
     */
    public static Object getValueFromResultSet(ResultSet rs, int colIdx, int typeCode)
        throws SQLException {
        Object value;

        switch (typeCode) {
            case Types.TINYINT:
            case Types.SMALLINT:
                // TINYINT is widened into a Short, matching SQLTYPE_TO_CLASS.
                value = rs.getShort(colIdx);
                break;
            case Types.INTEGER:
                value = rs.getInt(colIdx);
                break;
            case Types.BIGINT:
            // ROWID is read as a long, matching its Int64 mapping.
            case Types.ROWID:
                value = rs.getLong(colIdx);
                break;
            case Types.FLOAT:
                value = rs.getFloat(colIdx);
                break;
            // DECIMAL and NUMERIC lose any precision that a double cannot hold.
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.REAL:
                value = rs.getDouble(colIdx);
                break;
            case Types.JAVA_OBJECT:
                // JAVA_OBJECT returns whatever object the driver produces.
                value = rs.getObject(colIdx);
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            // NULL and OTHER fall back to text, as do CLOB, NCLOB and SQLXML.
            case Types.NULL:
            case Types.OTHER:
            case Types.CLOB:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.NCLOB:
            case Types.SQLXML:
                value = rs.getString(colIdx);
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case -100:
            case -101:
            case -102:
                // DATE and TIME are also read through getTimestamp, so every date-like column
                // yields a java.sql.Timestamp, which is a Date subclass.
                value = rs.getTimestamp(colIdx);
                break;
            case Types.BINARY:
            case Types.BLOB:
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
                // Binary and BLOB columns are read fully into a byte array.
                value = rs.getBytes(colIdx);
                break;
            case Types.BOOLEAN:
            case Types.BIT:
                value = rs.getBoolean(colIdx);
                break;
            // Codes absent from every case, such as ARRAY, throw; the vendor codes work only
            // because they are listed above.
            default:
                throw new IllegalArgumentException("Unknown SQL type: " + typeCode);
        }

        // Primitive getters return 0 or false for SQL NULL, and wasNull reports on the last read,
        // so it turns that value back into null; for example, a NULL INTEGER reads as 0 and
        // returns null. It must stay directly after the get.
        if (rs.wasNull()) {
            return null;
        } else {
            return value;
        }
    }


    /**
     * Private constructor; the class is used only through its static members.
     */
    private TypeMappings() {
    }
}
