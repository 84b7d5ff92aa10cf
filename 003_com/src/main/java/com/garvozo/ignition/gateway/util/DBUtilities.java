/*
 * Static, stateless helpers for JDBC work. They read typed out-parameters from a CallableStatement
 * by name or by index, and close or roll back connections, statements and result sets quietly.
 * They also map between the gateway's DataType and java.sql.Types codes. The close and rollback
 * helpers swallow every exception, so a failure during cleanup is never thrown to the caller.
 */
package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Utilities for manipulating and interrogating SQL objects.
 */
public class DBUtilities {


    /**
     * Chooses the typed getter for the declared SQL type, so values come back boxed as Boolean,
     * Short, Long, Integer, Float, Double, String or Date; TINYINT is read as a Short, and
     * unlisted types such as TIMESTAMP fall through to getObject. The primitive getters return
     * false or zero for SQL NULL, so a null out-parameter of those types is not returned as null.
     */
    public static Object getParameterValue(CallableStatement callableStatement, String parameterName, int sqlType)
            throws SQLException {
        Object value;
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                value = callableStatement.getBoolean(parameterName);
                break;

            case Types.TINYINT:
            case Types.SMALLINT:
                value = callableStatement.getShort(parameterName);
                break;

            case Types.BIGINT:
                value = callableStatement.getLong(parameterName);
                break;

            case Types.INTEGER:
                value = callableStatement.getInt(parameterName);
                break;

            case Types.FLOAT:
                value = callableStatement.getFloat(parameterName);
                break;

            case Types.DOUBLE:
                value = callableStatement.getDouble(parameterName);
                break;

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                value = callableStatement.getString(parameterName);
                break;

            case Types.DATE:
                value = callableStatement.getDate(parameterName);
                break;

            default:
                value = callableStatement.getObject(parameterName);
        }
        return value;
    }


    /**
     * Same type dispatch as the name-based overload, but addressed by JDBC's 1-based parameter
     * index.
     */
    public static Object getParameterValue(CallableStatement callableStatement, int parameterIndex, int sqlType)
            throws SQLException {
        Object value;
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                value = callableStatement.getBoolean(parameterIndex);
                break;

            case Types.TINYINT:
            case Types.SMALLINT:
                value = callableStatement.getShort(parameterIndex);
                break;

            case Types.BIGINT:
                value = callableStatement.getLong(parameterIndex);
                break;

            case Types.INTEGER:
                value = callableStatement.getInt(parameterIndex);
                break;

            case Types.FLOAT:
                value = callableStatement.getFloat(parameterIndex);
                break;

            case Types.DOUBLE:
                value = callableStatement.getDouble(parameterIndex);
                break;

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                value = callableStatement.getString(parameterIndex);
                break;

            case Types.DATE:
                value = callableStatement.getDate(parameterIndex);
                break;

            default:
                value = callableStatement.getObject(parameterIndex);
        }
        return value;
    }


    /**
     * Closes the statement before the connection; either may be null and is then skipped, and an
     * exception from the first close does not stop the second.
     */
    public static void close(Connection connection, Statement statement) {
        if (statement != null) {
            try {
                statement.close();
            } catch (Exception ignored) {
            }
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A null connection is skipped, and any exception from the rollback is swallowed.
     */
    public static void rollback(Connection conn) {
        try {
            if (conn != null) {
                conn.rollback();
            }
        } catch (Exception ignored) {
        }
    }

    public static void close(Connection connection) {
        close(connection, null);
    }


    public static void close(Statement statement) {
        close(null, statement);
    }

    /**
     * Unlike the other close helpers there is no null check; a null rs throws NullPointerException
     * inside the try, which the catch swallows, so the call still does nothing.
     */
    public static void close(ResultSet rs) {
        try {
            rs.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Anything not starting with select, ignoring case and surrounding whitespace, counts as data
     * manipulation; for example " SELECT * FROM t" gives false, "update t set a=1" gives true, and
     * null gives false.
     */
    public static boolean isDataManipulationQuery(String query) {
        return query != null && !query.trim().toLowerCase().startsWith("select");
    }

    /**
     * Int1 shares SMALLINT with Int2, and String, Text and any unlisted type all map to
     * LONGVARCHAR.
     */
    public static int getJdbcType(DataType dataType) {
        switch (dataType) {
            case Int1:
            case Int2:
                return Types.SMALLINT;
            case Int4:
                return Types.INTEGER;
            case Float4:
                return Types.FLOAT;
            case Float8:
                return Types.DOUBLE;
            case Int8:
                return Types.BIGINT;
            case Boolean:
                return Types.BIT;
            case String:
            case Text:
                return Types.LONGVARCHAR;
            case DateTime:
                return Types.TIMESTAMP;
            case DataSet:
                return Types.BLOB;
            case ByteArray:
                return Types.LONGVARBINARY;
            default:
                return Types.LONGVARCHAR;
        }
    }

    /**
     * Not the exact inverse of getJdbcType: SMALLINT comes back as Int2, never Int1, and
     * LONGVARCHAR as Text, not String. REAL, NUMERIC and DECIMAL widen to Float8, and unlisted
     * codes such as VARCHAR or DATE become String.
     */
    public static DataType getTypeForJDBC(int jdbcType) {
        switch (jdbcType) {
            case Types.BIGINT:
            case Types.ROWID:
                return DataType.Int8;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.Boolean;
            case Types.TINYINT:
            case Types.SMALLINT:
                return DataType.Int2;
            case Types.LONGVARCHAR:
                return DataType.Text;
            case Types.REAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.DECIMAL:
                return DataType.Float8;
            case Types.INTEGER:
                return DataType.Int4;
            case Types.FLOAT:
                return DataType.Float4;
            case Types.TIMESTAMP:
            case Types.TIME:
                return DataType.DateTime;
            default:
                return DataType.String;
        }
    }
}
