package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;

/**
 * Base for local database access: each instance method borrows a connection from getConnection(),
 * delegates to the static overload of the same name, and closes the connection afterwards unless
 * shouldCloseConnection() says otherwise.
 */
public abstract class AbstractDBInterface implements DBInterface {
    /**
     * Subclasses implement this to get a connection from a specific local database. This method should pull a
     * Connection from a connection pool if possible, or it should create a new connection if necessary. In all cases
     * this object should own the connection until its close() method is called.
     *
     * @return an initialized JDBC connection object.
     * @throws SQLException if the connection cannot be obtained.
     */
    @Override
    public abstract Connection getConnection() throws SQLException;

    /**
     * Returning false leaves connections open after each call, so a subclass that overrides this
     * takes over their lifetime.
     */
    protected boolean shouldCloseConnection(){
        return  true;
    }

    /**
     * Convert the results of <code>rs.executeQuery()</code> into a list of rows containing the fields for each row. No
     * checking is done to ensure all rows have the same length.
     *
     * @param rs JDBC ResultSet to convert
     * @return list-of-list form
     * @throws SQLException if there's a JDBC exception
     */
    public static List<List<Object>> resultSetToListNatural(ResultSet rs) throws SQLException {
        // Metadata is read once; the column count is still re-read on every loop pass.
        ResultSetMetaData rsmd = rs.getMetaData();

        List<List<Object>> records = new ArrayList<>();
        while (rs.next()) {
            List<Object> row = new ArrayList<>();
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                int colType = rsmd.getColumnType(i);

                // Blobs are read fully into byte arrays; everything else is taken as-is.
                if (colType == Types.TIMESTAMP) {
                    row.add(rs.getTimestamp(i));
                }
                else if (colType == Types.BLOB) {
                    Blob blob = rs.getBlob(i);
                    if (blob == null) {
                        row.add(null);
                        continue;
                    }
                    // The whole blob is copied into memory before the next column is read, so
                    // large blobs cost their full size per row.
                    InputStream is = blob.getBinaryStream();
                    try {
                        byte[] bytes = IOUtils.toByteArray(is);
                        row.add(bytes);
                    }
                    catch (IOException ex) {
                        // Wrapped so callers only need to handle SQLException.
                        throw new SQLException(ex);
                    }
                    finally {
                        // Runs even when the read fails, so the blob stream is never left open.
                        IOUtils.closeQuietly(is);
                    }
                }
                else {
                    row.add(rs.getObject(i));
                }
            }
            records.add(row);
        }
        return records;
    }


    @Override
    public long getSeq(String seqName) throws SQLException {
        // The sequence name is concatenated into the SQL unquoted, so it must be a valid
        // identifier. The scalar result is coerced to Long; a null result fails the unboxing with
        // a NullPointerException.
        return (Long) TypeUtilities.coerce(runScalarQuery("SELECT NEXT VALUE FOR " + seqName + " FROM DUAL"), Long.class);
    }

    @Override
    public long getSeq(String seqName, Connection connection) throws SQLException {
        // A null connection falls back to a pooled connection of its own, so the value is not
        // drawn within the caller's transaction.
        if (connection == null) {
            return getSeq(seqName);
        }
        return (Long) TypeUtilities.coerce(
            runScalarQuery(connection, "SELECT NEXT VALUE FOR " + seqName + " FROM DUAL"), Long.class);
    }


    /**
     * Run a prepared statement query with positional parameters. If your query doesn't return anything, you should
     * use runPrepUpdate instead.
     *
     * @param con  jdbc connection
     * @param stmt The query to run
     * @param args Positional parameters
     * @return the query results
     * @throws SQLException for JDBC errors
     */
    public static List<List<Object>> runPrepQuery(Connection con, String stmt, Object... args) throws SQLException {
        PreparedStatement prep = null;
        try {
            prep = con.prepareStatement(stmt);
            for (int i = 0; i < args.length; i++) {
                // Array index 0 maps to JDBC parameter 1, so args must match the placeholders in
                // order and count.
                prep.setObject(i + 1, args[i]);
            }

            ResultSet rs = prep.executeQuery();

            // The result set is not closed here; closing the statement in the finally block closes
            // it.
            return resultSetToListNatural(rs);
        }
        finally {
            // Only the statement is closed; the caller still owns the connection.
            DBUtilities.close(null, prep);
        }
    }

    @Override
    public List<List<Object>> runPrepQuery(String stmt, Object... args) throws SQLException {
        Connection con = null;
        try {
            con = getConnection();
            return runPrepQuery(con, stmt, args);
        }
        finally {
            if(shouldCloseConnection())
                DBUtilities.close(con, null);
        }
    }

    /**
     * Run an arbitrary update query on this database using a prepared statement.
     *
     * @param con  jdbc connection
     * @param stmt The non-query to run.
     * @return the update count
     * @throws SQLException for JDBC errors
     */
    public static int runPrepUpdate(Connection con, String stmt, Serializable... args) throws SQLException {
        PreparedStatement prep = null;
        try {
            prep = con.prepareStatement(stmt);
            for (int i = 0; i < args.length; i++) {
                Serializable obj = args[i];
                // Raw byte arrays are wrapped as a SerialBlob so they bind as BLOB values,
                // matching how reads return BLOB columns as byte arrays.
                if (obj instanceof byte[]) {
                    obj = new SerialBlob((byte[]) obj);
                }
                prep.setObject(i + 1, obj);
            }

            return prep.executeUpdate();
        }
        finally {
            DBUtilities.close(null, prep);
        }
    }

    @Override
    public int runPrepUpdate(String stmt, Serializable... args) throws SQLException {
        Connection con = null;
        try {
            con = getConnection();
            return runPrepUpdate(con, stmt, args);
        }
        finally {
            if(shouldCloseConnection())
                DBUtilities.close(con, null);
        }
    }


    /**
     * Run an arbitrary query on this database using a statement. Returns the results as a list of rows, and fields
     * within a row.
     *
     * Note: Do not construct update statements using string concatenation.  Use the <code>runPrepUpdate</code>
     * method, which uses a prepared statement.
     *
     * @param con    the connection to run the query on
     * @param query  the query to run
     * @see #runUpdateQuery(Connection, String)
     * @return list of rows, each a list of field values.
     * @throws SQLException for JDBC errors
     */
    public static List<List<Object>> runQuery(Connection con, String query) throws SQLException {
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            // The query text goes to the database unchanged, so any values inside it must already
            // be escaped by the caller.
            ResultSet rs = stmt.executeQuery(query);
            return resultSetToListNatural(rs);
        }
        finally {
            DBUtilities.close(null, stmt);
        }
    }

    @Override
    public List<List<Object>> runQuery(String query) throws SQLException {
        Connection con = null;
        try {
            con = getConnection();
            return runQuery(con, query);
        }
        finally {
            if(shouldCloseConnection())
                DBUtilities.close(con, null);
        }
    }


    /**
     * Returns the result of this scalar query, or null if there is no result.
     *
     * @throws SQLException if there's a JDBC error.
     */
    @Override
    @Nullable
    public Object runScalarQuery(String query) throws SQLException {
        Connection con = null;
        try {
            con = getConnection();
            return runScalarQuery(con, query);
        }
        finally {
            if(shouldCloseConnection())
                DBUtilities.close(con, null);
        }
    }


    /**
     * An empty result set, or a first row with no columns, yields null rather than an exception;
     * rows past the first are read and then discarded.
     */
    static Object runScalarQuery(Connection con, String query) throws SQLException {
        List<List<Object>> ret = runQuery(con, query);
        Object value = null;
        if (!ret.isEmpty() && !ret.get(0).isEmpty()) {
            value = ret.get(0).get(0);
        }

        return value;
    }

    @Override
    @Nullable
    public Object runScalarPrepQuery(String query, Object... args) throws SQLException {
        // The connection is closed by the static overload regardless of shouldCloseConnection().
        return runScalarPrepQuery(getConnection(), query, args);
    }

    /**
     * Run a single non-query using a connection, using the passed sql statement. You must drop your own connection to
     * the database. You must construct your own query and sanitize its inputs. <em>If you're constructing an insert/
     * update/delete statment out of user inputs, you probably want to look at runPrepUpdate instead.</em>
     *
     * @param con    the connection to run the query on
     * @param query  the query to run
     * @see #runPrepUpdate(Connection, String, Serializable...)
     * @see #runQuery(Connection, String)
     * @return rowcount
     * @throws SQLException for JDBC errors
     */
    public static int runUpdateQuery(Connection con, String query) throws SQLException {
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            // Runs with whatever auto-commit mode the connection has; nothing here commits or
            // rolls back.
            return stmt.executeUpdate(query);
        }
        finally {
            DBUtilities.close(null, stmt);
        }
    }


    /**
     * Run a single non-query using a connection, using the passed sql statement. You must construct your own query and
     * sanitize its inputs. <em>If you're constructing an insert/update/delete statment out of user inputs, you
     * probably want to look at {@link #runPrepUpdate(String, Serializable...)} instead.</em>
     *
     * @param query the query to run
     * @see #runPrepUpdate(String, Serializable...)
     * @see #runQuery(String)
     * @return rowcount
     * @throws SQLException if there's a JDBC error
     */
    @Override
    public int runUpdateQuery(String query) throws SQLException {
        Connection con = null;
        try {
            con = getConnection();
            return runUpdateQuery(con, query);
        }
        finally {
            if(shouldCloseConnection())
                DBUtilities.close(con, null);
        }
    }

    /**
     * Runs the given transaction against a connection from {@link #getConnection()}, closing it afterwards if
     * {@link #shouldCloseConnection()} allows.
     * @see DBInterface#runTransaction(Transaction)
     * @param tx A Java lambda that executes the DB-queries and updates
     * @return the returned object from the Java lambda.
     * @throws SQLException if there's a JDBC error
     */
    @Override
    public Object runTransaction(Transaction tx) throws SQLException {
        Connection con = null;
        try {
            con = getConnection();
            // No commit or rollback is done here, so the lambda must manage the transaction on con
            // itself.
            return tx.execute(con);
        }
        finally {
            if(shouldCloseConnection())
                DBUtilities.close(con, null);
        }
    }


    /**
     * Closes conn as well as the statement, unlike the other static helpers, which leave the
     * connection to the caller. Returns only the first column of the first row, or null if there
     * are no rows.
     */
    public static Object runScalarPrepQuery(Connection conn, String query, Object ... args) throws SQLException {
        try (
            conn;
            PreparedStatement stmt = conn.prepareStatement(query)
        ) {
            // JDBC parameter indexes start at 1
            final int[] idx = {0};
            // The one-element array is only a mutable counter; idx[0] is incremented before use,
            // so the first argument binds to index 1.
            for (Object obj : args) {
                stmt.setObject(++idx[0], obj);
            }
            ResultSet rs = stmt.executeQuery();
            return !rs.next() ? null : rs.getObject(1);
        }
    }
}
