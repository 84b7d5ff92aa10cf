package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.db.schema.DatasourceMetaProvider;

import java.sql.SQLException;
import java.util.List;

/**
 * This interface provides synchronous access to datasource connections.
 */
public interface DatasourceManager {
    /**
     * Gets a connection for the named datasource. It is
     * always necessary to manually free this connection. Make sure to call
     * <b>SRConnection.close()</b> when done with it.
     */
    SRConnection getConnection(String datasourceName) throws SQLException;

    /**
     * Fetches a connection by id.
     */
    SRConnection getConnection(long datasourceId) throws SQLException;

    /**
     * Opens a transaction on the named datasource and returns the id used by the other transaction
     * methods.
     */
    String beginTransaction(String ds, int isolationLevel, long timeoutMillis) throws SQLException;

    /**
     * Commits an active transaction, closing the transaction connection. Equivalent to calling commit() and close().
     * @throws SQLException if the transaction id is invalid
     */
    void commitTransaction(String id) throws SQLException;

    /**
     * Rolls back an active transaction, closing the transaction connection. Equivalent to calling rollback() and
     * close().
     * @throws SQLException if the transaction id is invalid
     */
    void rollbackTransaction(String id) throws SQLException;

    /**
     * Closes a transaction connection. No commit or roll back is performed, though opened transactions may be committed
     * or rolled back implicitly when the underlying JDBC connection is closed, depending on the datasource settings.
     * @param id the id of the transaction to be closed
     */
    void closeTransaction(String id) throws SQLException;

    /**
     * Signifies that a particular transaction is still alive. As long as a transaction is being touched, it will not
     * timeout normally.
     */
    void touchTransaction(String id);

    /**
     * Returns the connection bound to the transaction id. It is to be ended via commit, rollback
     * or close, not directly.
     */
    SRConnection getTransactionConnection(String id) throws SQLException;

    /**
     * Retrieve datasource about the named datasource.
     */
    Datasource getDatasource(String datasourceName);

    /**
     * Fetches the datasource info for a particular datasource, given the id.
     */
    Datasource getDatasource(long datasourceId);

    /**
     * Returns a list of Datasource objects for all the datasources.
     */
    List<Datasource> getDatasources();

    /**
     * Supplies metadata about the managed datasources.
     */
    DatasourceMetaProvider getMetaProvider();
}
