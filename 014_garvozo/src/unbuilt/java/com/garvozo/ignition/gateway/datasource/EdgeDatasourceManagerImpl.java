/*
 * Stands in for the datasource manager where database access is not offered. Getting a connection,
 * starting a transaction and looking up a datasource by id throw UnsupportedOperationException,
 * while commit, rollback, close and touch do nothing. Lookup by name returns null, the datasource
 * list is empty and the metadata provider reports no tables. Setup still registers the translator,
 * datasource and driver record schemas, and startup and shutdown do nothing.
 */
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.db.schema.DatasourceMetaProvider;
import com.garvozo.ignition.common.db.schema.Table;
import com.garvozo.ignition.common.db.schema.TableType;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.datasource.records.DBTranslatorRecord;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.datasource.records.JDBCDriverRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class EdgeDatasourceManagerImpl implements DatasourceManagerInternal {

    @Override
    public SRConnection getConnection(String dataSource) throws SQLException {
        throw new UnsupportedOperationException("Platform edition does not support database access.");
    }

    @Override
    public SRConnection getConnection(long dataSource) throws SQLException {
        throw new UnsupportedOperationException("Platform edition does not support database access.");
    }

    @Override
    public String beginTransaction(String datasource, int isolationLevel, long timeout) throws SQLException {
        throw new UnsupportedOperationException("Platform edition does not support database access.");
    }

    @Override
    public void beginTransaction(String id, String datasource, int isolationLevel, long timeout) throws SQLException {
        throw new UnsupportedOperationException("Platform edition does not support database access.");
    }

    /**
     * Ending or touching a transaction is a silent no-op for any id, unlike starting one, which
     * throws.
     */
    @Override
    public void commitTransaction(String txId) throws SQLException {

    }

    @Override
    public void rollbackTransaction(String txId) throws SQLException {

    }

    @Override
    public void closeTransaction(String txId) throws SQLException {

    }

    @Override
    public void touchTransaction(String txId) {

    }

    @Override
    public SRConnection getTransactionConnection(String txId) throws SQLException {
        throw new UnsupportedOperationException("Platform edition does not support database access.");
    }

    @Override
    public Datasource getDatasource(String name) {
        // Unlike lookup by id, lookup by name returns null instead of throwing, so callers see the
        // datasource as absent.
        return null;
    }

    @Override
    public Datasource getDatasource(long id) {
        throw new UnsupportedOperationException("Platform edition does not support database access.");
    }

    @Override
    public List<Datasource> getDatasources() {
        return Collections.emptyList();
    }

    @Override
    public DatasourceMetaProvider getMetaProvider() {
        // Builds a fresh provider on each call; it lists no tables and returns null for any table
        // info.
        return new DatasourceMetaProvider() {
            @Override
            public List<String> getTables(String dataSource, TableType type) throws Exception {
                return Collections.emptyList();
            }

            @Override
            public Table getTableInfo(String dataSource, String tableName, TableType type) throws Exception {
                return null;
            }
        };
    }

    @Override
    public void setup(IgnitionGateway context) throws Exception {
        // The schema updater still receives all three record metas, even though this manager reads
        // none of those records.
        context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{
                DBTranslatorRecord.META, DatasourceRecord.META, JDBCDriverRecord.META
        });
    }

    @Override
    public void startup() throws Exception {

    }

    @Override
    public void shutdown() {

    }
}
