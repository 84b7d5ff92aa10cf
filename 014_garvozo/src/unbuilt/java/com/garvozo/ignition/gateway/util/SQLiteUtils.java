/*
 * Static helpers that run SQL on a JDBC connection. The plain and prepared updates return affected
 * row counts. The scalar queries return the first column of the first row, or null. An insert
 * helper reads back the new row id. Each method opens its statement and result set in
 * try-with-resources, so they close even when the driver throws. The insert helper first runs the
 * prepared update and then queries the row id on the same connection, so both steps must share
 * that connection.
 */
package com.garvozo.ignition.gateway.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.Nonnull;

/**
 * Any static utilities that make operating a SQLite database easier.
 */
public class SQLiteUtils {
    public static final String QUOTE_CHAR = "\"";

    // Only static props.. no instance.
    private SQLiteUtils() {
    }

    public static int runUpdateQuery(@Nonnull Connection connection, String query) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            return stmt.executeUpdate(query);
        }
    }

    /**
     * Arguments bind in order to 1-based JDBC positions, so args[0] fills the first "?". A null or
     * empty args array binds nothing.
     */
    public static int runPrepUpdateQuery(@Nonnull Connection connection, String query, Object... args) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(query)) {
            for (int i = 0; args != null && i < args.length; i++) {
                stmt.setObject(i + 1, args[i]);
            }

            return stmt.executeUpdate();
        }
    }

    /**
     * Null comes back both when the query yields no rows and when the first column is SQL NULL, so
     * callers cannot tell those apart. The cast to T is unchecked, so a type mismatch shows up as
     * a ClassCastException at the caller.
     */
    public static <T> T runScalarQuery(@Nonnull Connection connection, String query) throws SQLException {
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            if (rs.next()) {
                return (T) rs.getObject(1);
            } else {
                return null;
            }
        }
    }

    public static <T> T runPrepScalarQuery(@Nonnull Connection connection, String query, Object... args) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(query)) {
            for (int i = 0; args != null && i < args.length; i++) {
                stmt.setObject(i + 1, args[i]);
            }

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return (T) rs.getObject(1);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Returns -1 when the insert affects no rows or the id query returns no row. Otherwise it
     * returns the rowid as an int; an insert that gets rowid 17 returns 17.
     */
    public static int runPrepInsertGetKey(@Nonnull Connection conn, @Nonnull String tableName,
                                          @Nonnull String query, Object... args) throws SQLException {
        int rows = SQLiteUtils.runPrepUpdateQuery(conn, query, args);
        if (rows <= 0) {
            return -1;
        }

        // Read back the rowid of the row just inserted on this connection
        String idQuery = String.format("SELECT last_insert_rowid() from %s", tableName);
        // SQLite's last_insert_rowid() is tracked per connection, so conn must be the connection
        // that ran the insert.
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(idQuery)) {
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        return -1;
    }
}
