package com.garvozo.ignition.gateway.localdb;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nullable;

public interface DBInterface {

    @FunctionalInterface
    public interface Transaction extends Serializable {
        public Object execute(Connection con) throws SQLException;
    }

    public Connection getConnection() throws SQLException;

    /**
     * This function returns the results of a query, returning a Java list of rows.
     * Each row itself is a list of column values in that row's result set. Zero rows returned
     * are packaged as an empty list, and Java null objects in the ResultSet are packaged as Java nulls.
     * @return list of rows, or an empty list if no rows returned
     */
    public List<List<Object>> runQuery(String query) throws SQLException;

    /**
     * Like a standard SQL scalar subquery, just return the first element of the first
     * row. Return Java null if the query returns zero rows or affects zero rows,
     * or if there is an actual SQL null in the first column and first row.
     * @return the object in the first col, first row of the result set, or null
     */
    @Nullable
    public Object runScalarQuery(String query) throws SQLException;
    /**
     * Same as {@link #runQuery(String)} but takes a preparedStatement syntax.
     * @param stmt A SQL query with the parameter replacement specified by '?' characters
     * @return list of rows, or an empty list if no rows returned
     */
    public List<List<Object>> runPrepQuery(String stmt, Object... args) throws SQLException;
    /**
     * Returns the affected row count, as runPrepUpdate does.
     */
    public int runUpdateQuery(String query) throws SQLException;

    /**
     * Same as {@link #runUpdateQuery(String)} but takes a preparedStatement syntax.
     * @param stmt A SQL query with the parameter replacement specified by '?' characters
     * @return  the row count for insert, update, and delete statements, or 0 for SQL statements that return nothing
     */
    public int runPrepUpdate(String stmt, Serializable... args) throws SQLException;

    /**
     * Returns the next value of the named sequence.
     */
    public long getSeq(String seqName) throws SQLException;

    /**
     * Uses the given connection; null means a connection is provisioned as in getSeq(String).
     */
    public long getSeq(String seqName, Connection connection) throws SQLException;

    /**
     * This method is a dumb-pipe that will run a callback on a connection that this object has provisioned.
     * Exceptions are thrown directly through, and the method returns whatever the
     * provided transaction lambda returns.
     * @param tx A lambda that presumably does a number of other calls to something out of a JDBC api to accomplish the transaction work.
     * @return whatever the tx lambda returns. This method itself does not presume the types of these args.
     * @throws SQLException pass exceptions through from the provided Transaction to the caller.
     */
   public Object runTransaction(Transaction tx) throws SQLException;


}
