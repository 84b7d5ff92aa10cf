/*
 * Maps each JDBC type code from java.sql.Types to the Java class its values are converted to. It
 * uses that pairing to read column values from a ResultSet and to bind parameters on prepared and
 * callable statements. DBQuery attaches a constant to each column and parameter, calls read while
 * building result rows and calls setParam while binding placeholders. findType goes the other way,
 * from a numeric code back to a constant.
 */
package com.garvozo.ignition.gateway.datasource.query;

import com.garvozo.ignition.common.TypeUtilities;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public enum SQLType {

    // Identifiers come from constants in java.sql.Types
    BIT(Types.BIT, Short.class), TINYINT(Types.TINYINT, Short.class), SMALLINT(Types.SMALLINT, Short.class), INTEGER(
            Types.INTEGER, Integer.class), BIGINT(Types.BIGINT, Long.class), FLOAT(
            Types.FLOAT, Double.class), REAL(Types.REAL, Float.class), DOUBLE(
            Types.DOUBLE, Double.class), NUMERIC(Types.NUMERIC, Double.class), DECIMAL(
            Types.DECIMAL, Double.class), CHAR(Types.CHAR, String.class), VARCHAR(Types.VARCHAR,
            String.class), LONGVARCHAR(Types.LONGVARCHAR, String.class), DATE(Types.DATE,
            Date.class), TIME(Types.TIME, Date.class), TIMESTAMP(Types.TIMESTAMP, Date.class), BINARY(
            Types.BINARY, byte[].class), VARBINARY(Types.VARBINARY, byte[].class), LONGVARBINARY(
            Types.LONGVARBINARY, byte[].class), NULL(Types.NULL, String.class), OTHER(Types.OTHER,
            String.class), JAVA_OBJECT(Types.JAVA_OBJECT, Object.class), BLOB(Types.BLOB,
            byte[].class), CLOB(Types.CLOB, String.class), BOOLEAN(Types.BOOLEAN, Boolean.class), NVARCHAR(
            Types.NVARCHAR, String.class);

    /**
     * JDBC type code, passed to setNull and setObject.
     */
    private int type;

    /**
     * Class that read converts non-null values to.
     */
    private Class<?> javaClass;

    SQLType(int type, Class<?> javaClass) {
        this.type = type;
        this.javaClass = javaClass;
    }

    public int getType() {
        return type;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    /**
     * Date, time and timestamp columns are all fetched with getTimestamp, so they arrive as
     * Timestamp. wasNull is checked after the fetch, as JDBC requires, so SQL NULL returns null
     * before any conversion. A ClassCastException from the conversion is rethrown as SQLException.
     */
    public Object read(int columnIndex, ResultSet rs) throws SQLException {
        Object obj;
        switch (this) {
            case DATE:
            case TIME:
            case TIMESTAMP:
                obj = rs.getTimestamp(columnIndex);
                break;
            default:
                obj = rs.getObject(columnIndex);
                break;
        }

        if (rs.wasNull()) {
            return null;
        }
        try {
            return TypeUtilities.coerce(obj, javaClass);
        } catch (ClassCastException ex) {
            throw new SQLException(ex.toString());
        }
    }

    /**
     * A null value is bound with setNull and this constant's type code. TIMESTAMP turns a plain
     * java.util.Date into a Timestamp with the same millisecond time; every other constant passes
     * the value to setObject with its type code.
     */
    public void setParam(PreparedStatement stmt, int index, Object value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, getType());
        } else {
            switch (this) {
                case TIMESTAMP:
                    if ((value instanceof Date) && !(value instanceof Timestamp)) {
                        value = new Timestamp(((Date) value).getTime());
                    }
                    stmt.setTimestamp(index, (Timestamp) value);
                    break;
                default:
                    stmt.setObject(index, value, getType());
            }
        }
    }

    /**
     * Follows the same rules as the PreparedStatement overload but binds by parameter name.
     */
    public void setParam(CallableStatement stmt, String paramName, Object value) throws SQLException {
        if (value == null) {
            stmt.setNull(paramName, getType());
        } else {
            switch (this) {
                case TIMESTAMP:
                    if ((value instanceof Date) && !(value instanceof Timestamp)) {
                        value = new Timestamp(((Date) value).getTime());
                    }
                    stmt.setTimestamp(paramName, (Timestamp) value);
                    break;
                default:
                    stmt.setObject(paramName, value, getType());
            }
        }
    }

    /**
     * Linear search that returns the first constant with a matching code; an unknown code throws
     * IllegalArgumentException.
     */
    public static SQLType findType(int typeCode) {
        for (SQLType t : values()) {
            if (t.type == typeCode) {
                return t;
            }
        }

        throw new IllegalArgumentException("Unknown typecode: " + typeCode);
    }

}
