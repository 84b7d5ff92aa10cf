/*
 * Declares the gateway's access point for named datasources: connections by name, transactions
 * tracked by a string identifier, datasource lookup and status listeners. Commit, rollback, close,
 * touch and getTransactionConnection take the identifier returned by the three-argument
 * beginTransaction or supplied to the four-argument one.
 */
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.db.schema.DatasourceMetaProvider;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;

public interface DatasourceManager {
    @SuppressWarnings("unused")
    ResourceType DATABASE_CONNECTION_RESOURCE = DatabaseConnectionResource.RESOURCE_TYPE;

    SRConnection getConnection(String name) throws SQLException;

    @SuppressWarnings("unused")
    boolean validateJdbcDriverClassLoaded(String driverClassName);

    DataSource createDataSource(Properties props) throws Exception;

    String beginTransaction(String connectionName, int isolationLevel, long timeoutMillis) throws SQLException;

    @SuppressWarnings("unused")
    void beginTransaction(String transactionId, String connectionName, int isolationLevel, long timeoutMillis) throws SQLException;

    void commitTransaction(String transactionId) throws SQLException;

    void rollbackTransaction(String transactionId) throws SQLException;

    void closeTransaction(String transactionId) throws SQLException;

    void touchTransaction(String transactionId);

    SRConnection getTransactionConnection(String transactionId) throws SQLException;

    /**
     * May return null, e.g. when no datasource has the given name.
     */
    @Nullable Datasource getDatasource(String name);

    List<Datasource> getDatasources();

    @SuppressWarnings("unused")
    DatasourceMetaProvider getMetaProvider();

    /**
     * Each listener names the datasource it watches through its own datasourceName method.
     */
    void addDatasourceListener(DatasourceListener listener);
    void removeDatasourceListener(DatasourceListener listener);
}
