/*
 * Declares the database operations that expression functions call through one provider: a
 * connection check, a cached-data count that is either normal or quarantined, and three query
 * forms that return a dataset, a single value or an update count.
 */
package com.garvozo.ignition.common.expressions.legacy;

import com.garvozo.ignition.common.Dataset;

import java.sql.SQLException;

/**
 * Establishes an interface for DBFunctions to use to execute the queries
 */
public interface DBExpressionFunctionProvider {
    boolean isConnectionAvailable(String datasource);

    int getCachedDataCount(String datasource, boolean quarantined);

    Dataset executeQuery(String queryText, String datasource) throws SQLException;

    Object executeScalarQuery(String queryText, String datasource) throws SQLException;

    int executeUpdateQuery(String queryText, String datasource) throws SQLException;

}
