package com.garvozo.ignition.gateway.localdb;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface DBInterface {


    /**
     * Each call hands out a connection the caller must close.
     */
    Connection getConnection() throws SQLException;

    /**
     * Run a query and return a single value.
     * @param sql The query to run.
     * @return The value in the 1st column of the first row of the result set.
     * @throws SQLException If there was an error running the query.
     */
    Object runScalarQuery(String sql) throws SQLException;

    List<List<Object>> runQuery(String sql) throws SQLException;
    /**
     * Arguments bind in order to the statement's placeholders.
     */
    List<List<Object>> runPrepQuery(String sql, Object... args) throws SQLException;

    int runUpdateQuery(String sql) throws SQLException;

    int runPrepUpdate(String sql, Serializable... args) throws SQLException;

    /**
     * Returns the next value of the named sequence.
     */
    long getSeq(String seqName) throws SQLException;

    /**
     * The transaction receives one connection, so all its statements share it; its return value is
     * passed back.
     */
    Object runTransaction(DBInterface.Transaction trans) throws SQLException;


    /**
     * Serializable so a transaction can be passed as a value.
     */
    interface Transaction extends Serializable {
        Object execute(Connection conn) throws SQLException;
    }

}
