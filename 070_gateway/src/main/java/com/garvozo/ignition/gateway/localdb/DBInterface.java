/*
 * Declares the calls the gateway's local database code uses to run SQL: plain and prepared queries
 * returning rows as lists of column values, single-value queries, update counts, sequence values
 * and transactions. In AbstractDBInterface, most calls take a connection from getConnection and
 * close it afterwards unless shouldCloseConnection returns false.
 */
package com.garvozo.ignition.gateway.localdb;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * DBInterface is responsible for the actual execution of the SQL statements.
 */
public interface DBInterface {
    Connection getConnection() throws SQLException;

    @Nullable Object runScalarQuery(String query) throws SQLException;

    List<List<Object>> runQuery(String query) throws SQLException;

    List<List<Object>> runPrepQuery(String stmt, Object... args) throws SQLException;

    int runUpdateQuery(String query) throws SQLException;

    int runPrepUpdate(String stmt, Serializable... args) throws SQLException;

    long getSeq(String seqName) throws SQLException;

    /**
     * In AbstractDBInterface, a null connection falls back to getSeq(seqName), which uses a
     * connection from getConnection instead.
     */
    long getSeq(String seqName, Connection connection) throws SQLException;

    Object runTransaction(Transaction tx) throws SQLException;

    /**
     * Yields the first column of the first row, or null when the query returns no rows.
     */
    @Nullable Object runScalarPrepQuery(String query, Object... args) throws SQLException;

    @FunctionalInterface
    interface Transaction extends Serializable {
        Object execute(Connection con) throws SQLException;
    }
}
