/*
 * Maps each supported java.sql.Types code to a Java class and uses that pairing in both directions
 * over JDBC. The read method picks the getter for this constant, returns null for SQL NULL, and
 * passes the rest to TypeUtilities.coerce toward the mapped class. The two setParam overloads bind
 * a value by position or by name, turning null into setNull with this constant's code. The
 * CallableStatement overload handles four types with their own setters and sends everything else
 * to setObject.
 */
package com.garvozo.ignition.gateway.datasource.query;

import com.garvozo.ignition.common.TypeUtilities;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

public enum SQLType {
    BIT(Types.BIT, Short.class),
    TINYINT(Types.TINYINT, Short.class),
    SMALLINT(Types.SMALLINT, Short.class),
    INTEGER(Types.INTEGER, Integer.class),
    BIGINT(Types.BIGINT, Long.class),
    FLOAT(Types.FLOAT, Double.class),
    /**
     * REAL maps to Float, while FLOAT maps to Double.
     */
    REAL(Types.REAL, Float.class),
    DOUBLE(Types.DOUBLE, Double.class),
    NUMERIC(Types.NUMERIC, BigDecimal.class),
    DECIMAL(Types.DECIMAL, BigDecimal.class),
    CHAR(Types.CHAR, String.class),
    VARCHAR(Types.VARCHAR, String.class),
    LONGVARCHAR(Types.LONGVARCHAR, String.class),
    DATE(Types.DATE, Date.class),
    TIME(Types.TIME, Date.class),
    TIMESTAMP(Types.TIMESTAMP, Date.class),
    BINARY(Types.BINARY, byte[].class),
    VARBINARY(Types.VARBINARY, byte[].class),
    LONGVARBINARY(Types.LONGVARBINARY, byte[].class),
    NULL(Types.NULL, String.class),
    OTHER(Types.OTHER, String.class),
    JAVA_OBJECT(Types.JAVA_OBJECT, Object.class),
    BLOB(Types.BLOB, byte[].class),
    CLOB(Types.CLOB, String.class),
    BOOLEAN(Types.BOOLEAN, Boolean.class),
    NVARCHAR(Types.NVARCHAR, String.class),
    NCHAR(Types.NCHAR, String.class),
    LONGNVARCHAR(Types.LONGNVARCHAR, String.class),
    NCLOB(Types.NCLOB, String.class),
    ARRAY(Types.ARRAY, Object.class),
    SQLXML(Types.SQLXML, SQLXML.class),
    DATALINK(Types.DATALINK, URL.class),
    ROWID(Types.ROWID, RowId.class);

    /**
     * The JDBC type code, compared in findType and passed to setNull and setObject. The Java class
     * is the target that read hands to coerce.
     */
    private int type;
    private Class<?> javaClass;

    SQLType(int type, Class<?> javaClass) {
        this.type = type;
        this.javaClass = javaClass;
    }

    /**
     * Linear scan in declaration order that returns the first constant whose code matches. A code
     * that no constant declares, even a valid java.sql.Types value, ends in
     * IllegalArgumentException rather than null.
     */
    public static SQLType findType(int typeCode) {
        for (SQLType t : SQLType.values()) {
            if (t.type == typeCode) {
                return t;
            }
        }

        throw new IllegalArgumentException("Unknown typecode: " + typeCode);
    }

    public int getType() {
        return type;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    /**
     * The columnIndex is 1-based, as JDBC requires, and the ResultSet must already be on a row.
     */
    public Object read(final int columnIndex, final ResultSet rs) throws SQLException {
        Object obj;
        switch (this) {
            case DATE:
            case TIME:
            case TIMESTAMP:
                // DATE and TIME are read with getTimestamp as well, so all three reach coerce as
                // Timestamp values, which are java.util.Date subclasses.
                obj = rs.getTimestamp(columnIndex);
                break;
            case ARRAY:
                // The driver's Array object is unwrapped into a Java array. A NULL column stays
                // null and is handled by the wasNull check.
                Array array = rs.getArray(columnIndex);
                obj = array == null ? null : array.getArray();
                break;
            case SQLXML:
                obj = rs.getSQLXML(columnIndex);
                break;
            case DATALINK:
                obj = rs.getURL(columnIndex);
                break;
            case ROWID:
                obj = rs.getRowId(columnIndex);
                break;
            default:
                obj = rs.getObject(columnIndex);
                break;
        }

        // wasNull only reports on the most recent getter call, so this check must stay directly
        // after the switch. It turns a NULL primitive column, which getObject may return as 0 or
        // false, into null.
        if (rs.wasNull()) {
            return null;
        }

        // The value and the mapped class go to TypeUtilities.coerce; a ClassCastException from it
        // is rethrown as an SQLException carrying only the exception's text.
        try {
            return TypeUtilities.coerce(obj, javaClass);
        } catch (ClassCastException ex) {
            throw new SQLException(ex.toString());
        }
    }

    /**
     * The index is the 1-based placeholder position. A null value is bound with setNull and this
     * constant's code, so a NULL-typed param sends Types.NULL.
     */
    public void setParam(PreparedStatement stmt, int index, Object value) throws SQLException {
        if (value == null) {
            stmt.setNull(index, getType());
        } else {
            switch (this) {
                case TIMESTAMP:
                    // A plain java.util.Date is rebuilt as a Timestamp from its epoch
                    // milliseconds, and an existing Timestamp passes through unchanged. Any other
                    // non-null value fails the cast on the next line.
                    if (value instanceof Date && !(value instanceof Timestamp)) {
                        value = new Timestamp(((Date) value).getTime());
                    }
                    stmt.setTimestamp(index, (Timestamp) value);
                    break;
                case ARRAY:
                    stmt.setArray(index, (Array) value);
                    break;
                case SQLXML:
                    stmt.setSQLXML(index, (SQLXML) value);
                    break;
                case DATALINK:
                    stmt.setURL(index, (URL) value);
                    break;
                case ROWID:
                    stmt.setRowId(index, (RowId) value);
                    break;
                default:
                    // Every constant without its own case, DATE and TIME included, goes through
                    // setObject with this constant's code as the target SQL type, leaving
                    // conversion to the driver.
                    stmt.setObject(index, value, getType());
                    break;
            }
        }
    }

    /**
     * Same binding rules as the positional overload, keyed by parameter name. It has no ARRAY
     * case, so arrays reach setObject with Types.ARRAY.
     */
    public void setParam(CallableStatement stmt, String paramName, Object value) throws SQLException {
        if (value == null) {
            stmt.setNull(paramName, getType());
        } else {
            switch (this) {
                case TIMESTAMP:
                    if (value instanceof Date && !(value instanceof Timestamp)) {
                        value = new Timestamp(((Date) value).getTime());
                    }
                    stmt.setTimestamp(paramName, (Timestamp) value);
                    break;
                case SQLXML:
                    stmt.setSQLXML(paramName, (SQLXML) value);
                    break;
                case DATALINK:
                    stmt.setURL(paramName, (URL) value);
                    break;
                case ROWID:
                    stmt.setRowId(paramName, (RowId) value);
                    break;
                default:
                    stmt.setObject(paramName, value, getType());
                    break;
            }
        }
    }
}
