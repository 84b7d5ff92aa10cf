/*
 * Stands in for the datasource manager on an edition without database access. Calls that would
 * create, connect or begin something throw UnsupportedOperationException with one shared message.
 * Lookups report nothing: a null datasource, empty lists and a metadata provider with no tables.
 * Transaction-ending and lifecycle calls do nothing.
 */
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.db.schema.DatasourceMetaProvider;
import com.garvozo.ignition.common.db.schema.Table;
import com.garvozo.ignition.common.db.schema.TableType;
import com.garvozo.ignition.gateway.IgnitionGateway;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

public class EdgeDatasourceManagerImpl implements DatasourceManagerInternal {

    private static final String ERROR_MESSAGE = "Platform edition does not support database access.";

    @Override
    public DataSource createDataSource(Properties props) {
        throw new UnsupportedOperationException(ERROR_MESSAGE);
    }

    /**
     * Reports every driver class as not loaded, whatever the name.
     */
    public boolean validateJdbcDriverClassLoaded(String classname) {
        return false;
    }

    @Override
    public SRConnection getConnection(String dataSource) throws SQLException {
        throw new UnsupportedOperationException(ERROR_MESSAGE);
    }

    @Override
    public String beginTransaction(String datasource, int isolationLevel, long timeout) {
        throw new UnsupportedOperationException(ERROR_MESSAGE);
    }

    @Override
    public void beginTransaction(String id, String datasource, int isolationLevel, long timeout) {
        throw new UnsupportedOperationException(ERROR_MESSAGE);
    }

    /**
     * Unlike beginTransaction, these four transaction calls are silent no-ops, so commit,
     * rollback, close or touch on any id returns normally.
     */
    @Override
    public void commitTransaction(String txId) {}

    @Override
    public void rollbackTransaction(String txId) {}

    @Override
    public void closeTransaction(String txId) {}

    @Override
    public void touchTransaction(String txId) {}

    @Override
    public SRConnection getTransactionConnection(String txId) {
        throw new UnsupportedOperationException(ERROR_MESSAGE);
    }

    /**
     * Every name resolves to null, so callers must treat each datasource as missing.
     */
    @Override
    public Datasource getDatasource(String name) {
        return null;
    }

    @Override
    public List<Datasource> getDatasources() {
        return Collections.emptyList();
    }

    @Override
    public DatasourceMetaProvider getMetaProvider() {
        // A new provider is built on every call; it lists no tables for any datasource and
        // describes none, returning null.
        return new DatasourceMetaProvider() {
            @Override
            public List<String> getTables(String dataSource, TableType type) {
                return Collections.emptyList();
            }

            @Override
            public Table getTableInfo(String dataSource, String tableName, TableType type) {
                return null;
            }
        };
    }

    public void addDatasourceListener(DatasourceListener listener) {
        throw new UnsupportedOperationException(ERROR_MESSAGE);
    }

    public void removeDatasourceListener(DatasourceListener listener) {
        throw new UnsupportedOperationException(ERROR_MESSAGE);
    }

    /**
     * The lifecycle hooks do nothing, so setup, startup and shutdown never fail.
     */
    @Override
    public void setup(IgnitionGateway context) throws Exception {}

    @Override
    public void startup() throws Exception {}

    @Override
    public void shutdown() {}
}
