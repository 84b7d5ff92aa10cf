package com.garvozo.ignition.gateway.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.jspecify.annotations.NonNull;

/**
 * Static helpers that run SQL on a caller-supplied connection. The caller keeps ownership of the
 * connection; only the statements and result sets opened here are closed here.
 */
public class SQLiteUtils {

    public static final String QUOTE_CHAR = "\"";

    // Prevent instantiation
    private SQLiteUtils() {}

    /**
     * Runs a non-query, non-select SQL query using the given connection.
     */
    public static int runUpdateQuery(@NonNull Connection c, String query) throws SQLException {
        try (Statement stmt = c.createStatement()) {
            return stmt.executeUpdate(query);
        }
    }

    /**
     * Runs a SQL non-query, non-select Prepared statement with the given connection/args.
     */
    public static int runPrepUpdateQuery(@NonNull Connection c, String query, Object... args) throws SQLException {
        try (PreparedStatement stmt = c.prepareStatement(query)) {
            // A null varargs array is treated as having no parameters. JDBC parameter indexes
            // start at 1, so args[0] binds to the first '?'.
            for (int i = 0; args != null && i < args.length; i++) {
                stmt.setObject(i + 1, args[i]);
            }
            return stmt.executeUpdate();
        }
    }

    /**
     * Runs a SQL query and assumes the result set has a single row with one column.
     */
    @SuppressWarnings("unchecked")
    public static <T> T runScalarQuery(@NonNull Connection c, String query) throws SQLException {
        try (Statement stmt = c.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            // An empty result gives null rather than an exception. When there are more rows or
            // columns, only the first column of the first row is read.
            if (!rs.next()) {
                return null;
            }
            return (T) rs.getObject(1);
        }
    }

    /**
     * Runs a prepared SQL query and assumes the result set has a single row with one column.
     */
    @SuppressWarnings("unchecked")
    public static <T> T runPrepScalarQuery(@NonNull Connection c, String query, Object... args) throws SQLException {
        try (PreparedStatement stmt = c.prepareStatement(query)) {
            // As in runPrepUpdateQuery, null args binds nothing and binding is 1-based.
            for (int i = 0; args != null && i < args.length; i++) {
                stmt.setObject(i + 1, args[i]);
            }

            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                return (T) rs.getObject(1);
            }
        }
    }

    /**
     * Runs a prepared insert statement and returns the auto-incremented id. Note that, as expected, this
     * requires the table to have a primary column that is an autoincrementing integer, so that a valid
     * int can be returned.
     */
    public static int runPrepInsertGetKey(@NonNull Connection conn, @NonNull String tableName, @NonNull String query,
            Object... args) throws
            SQLException {
        // Returns -1 without querying the id when the statement changed no rows.
        int rows = runPrepUpdateQuery(conn, query, args);
        if (rows <= 0) {
            return -1;
        }

        // tableName is formatted straight into the SQL text, so it must be a plain table name and
        // not user input. last_insert_rowid() is scoped to the connection, so this has to run on
        // the same connection that did the insert, before any other insert on it.
        String idQuery = String.format("SELECT last_insert_rowid() from %s", tableName);

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(idQuery)) {

            if (!rs.next()) {
                return -1;
            }

            return rs.getInt(1);
        }
    }

    /**
     * Moves a database file to a new directory. This is done by creating the new directory and, if necessary
     * moving the file. If the file already exists in the new location, or if it is not found in its original
     * location, this method will fail quietly.
     * The implementation checks to make sure the move target does not exist, and checks to make sure the source
     * DOES exist.
     */
    public static void moveDatabaseFile(Path existingPath, Path newPath) throws Exception {
        // Make sure the new directory exists
        Files.createDirectories(newPath.getParent());

        // If the file that we were going to move already exists, or if it is not found, then fail quietly.
        if (Files.exists(existingPath) && Files.notExists(newPath) && Files.isRegularFile(existingPath)) {
            // ATOMIC_MOVE makes the move fail with an exception instead of falling back to
            // copy-and-delete, for example when the target is on another file store.
            Files.move(existingPath, newPath, StandardCopyOption.ATOMIC_MOVE);
        }
    }
}
