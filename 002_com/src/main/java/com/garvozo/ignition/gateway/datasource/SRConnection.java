package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.Dataset;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * A wrapped interface for a database connection.
 */
public interface SRConnection extends Connection {
    /**
     * Extracts the named datasource that this connection is being made through.
     */
    Datasource getParentDatasource();

    /**
     * Runs a query using a Statement which will be closed automatically, and returns the
     * results as a Dataset.
     */
    Dataset runQuery(String sql) throws SQLException;

    /**
     * Runs a query using a Statement which will be closed automatically, and returns the
     * results as a Dataset, with a limit on the number of rows returned.
     */
    Dataset runLimitQuery(String sql, int limit) throws SQLException;


    /**
     * Runs a query using a PreparedStatement which will be closed automatically, and returns the
     * results as a Dataset, with a limit on the number of rows returned.
     */
    Dataset runPrepLimitQuery(String sql, int limit, Object... values) throws SQLException;

    /**
     * Prepares and runs a query using a PreparedStatement that will be created and disposed of by this connection
     * with the provided values.
     */
    Dataset runPrepQuery(String sql, Object... values) throws SQLException;

    /**
     * Runs an update using a Statement which will be closed automatically, and returns
     * the number of rows affected.
     */
    int runUpdateQuery(String sql) throws SQLException;

    /**
     * Prepares and runs an update using a PreparedStatement that will be created and disposed of by this connection
     * with the provided values. Returns the number of rows affected.
     */
    int runPrepUpdate(String sql, Object... values) throws SQLException;

    /**
     * Runs a query that has exactly one column and one row, and returns the Object that it contains.
     */
    Object runScalarQuery(String sql) throws SQLException;

    /**
     * Runs a query that has exactly one column and one row, and returns the Object that it contains.
     */
    Object runScalarPrepQuery(String sql, Object... values) throws SQLException;

    /**
     * Prepares and runs an insert using a PreparedStatement that will be created and disposed of by this connection
     * with the provided values, and returns the generated key.
     */
    int runPrepInsertGetKey(String sql, String tableName, String keyColName, Object... values) throws SQLException;

    /**
     * Returns the current time according to the database.
     */
    Timestamp getCurrentDatabaseTime() throws SQLException;

    /**
     * Prepares a statement whose generated keys can be read with
     * {@link #fetchGeneratedKey(PreparedStatement, String, String)}.
     *
     * @return the prepared statement which needs to be released.
     */
    PreparedStatement prepareStatmentForGeneratedKeys(String sql) throws SQLException;

    /**
     * Given a PreparedStatement that has been executed, fetch an integer generated key from it.
     */
    int fetchGeneratedKey(PreparedStatement ps, String table, String keyName) throws SQLException;
}
