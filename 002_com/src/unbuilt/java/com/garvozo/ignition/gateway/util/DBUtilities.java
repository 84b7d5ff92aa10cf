package com.garvozo.ignition.gateway.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class DBUtilities {

    /**
     * Reads an OUT parameter with the getter matching the java.sql.Types code; any other code
     * falls back to getObject. The boolean, integer and floating getters return primitives, so an
     * SQL NULL comes back as false or 0, not null.
     */
    public static Object getParameterValue(CallableStatement stmt, String paramName, int dataType) throws SQLException {
        switch(dataType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return stmt.getBoolean(paramName);
            case Types.BIGINT:
                return stmt.getLong(paramName);
            case Types.CHAR:
            case Types.VARCHAR:
                return stmt.getString(paramName);
            case Types.LONGVARCHAR:
                return stmt.getString(paramName);
            case Types.INTEGER:
                return stmt.getInt(paramName);
            case Types.TINYINT:
            case Types.SMALLINT:
                // TINYINT shares the SMALLINT branch, so both come back as Short.
                return stmt.getShort(paramName);
            case Types.FLOAT:
                return stmt.getDouble(paramName);
            case Types.DOUBLE:
                return stmt.getDouble(paramName);
            case Types.DATE:
                return stmt.getDate(paramName);
            default:
                return stmt.getObject(paramName);
        }
    }

    /**
     * Same mapping as the name-based overload; keep both switches in step.
     */
    public static Object getParameterValue(CallableStatement stmt, int paramIdx, int dataType) throws SQLException {
        switch(dataType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return stmt.getBoolean(paramIdx);
            case Types.BIGINT:
                return stmt.getLong(paramIdx);
            case Types.CHAR:
            case Types.VARCHAR:
                return stmt.getString(paramIdx);
            case Types.LONGVARCHAR:
                return stmt.getString(paramIdx);
            case Types.INTEGER:
                return stmt.getInt(paramIdx);
            case Types.TINYINT:
            case Types.SMALLINT:
                return stmt.getShort(paramIdx);
            case Types.FLOAT:
                return stmt.getDouble(paramIdx);
            case Types.DOUBLE:
                return stmt.getDouble(paramIdx);
            case Types.DATE:
                return stmt.getDate(paramIdx);
            default:
                return stmt.getObject(paramIdx);
        }
    }

    /**
     * Closes a statement, connection pair quietly
     *
     * @param conn a Connection
     * @param stmt a Statement
     */
    public static void close(Connection conn, Statement stmt) {
        // The statement is closed before its connection; either argument may be null and every
        // close failure is swallowed.
        if(stmt != null) {
            try {
                stmt.close();
            } catch(Exception ignore) {
            }
        }
        if(conn != null) {
            try {
                conn.close();
            } catch(Exception ignore) {
            }
        }
    }

    /**
     * Rolls back a connection quietly
     *
     * @param conn a Connection
     */
    public static void rollback(Connection conn) {
        try {
            if(conn != null)
                conn.rollback();
        } catch(Exception ignore) {
        }
    }

    /**
     * Closes a connection quietly.
     *
     * @param conn a Connection
     */
    public static void close(Connection conn) {
        close(conn, null);
    }

    /**
     * Closes a Statement quietly
     *
     * @param stmt a Statement
     */
    public static void close(Statement stmt) {
        close(null, stmt);
    }

    /**
     * Closes a ResultSet quietly
     *
     * @param rs a ResultSet
     */
    public static void close(ResultSet rs) {
        // A null ResultSet ends in a caught NullPointerException, so null is tolerated too.
        try {
            rs.close();
        } catch(Exception ignore) {
        }
    }

    /**
     * Quick and dirty check on the type of query. If it starts with select then it is a read only.
     *
     * @param query the query to evaluate
     * @return is this a data manipulation query or just a query looking for data?
     */
    public static boolean isDataManipulationQuery(String query) {
        // Only a leading select, in any case and after whitespace, counts as read-only; null
        // yields false.
        return (query != null && !query.trim().toLowerCase().startsWith("select"));
    }
}
