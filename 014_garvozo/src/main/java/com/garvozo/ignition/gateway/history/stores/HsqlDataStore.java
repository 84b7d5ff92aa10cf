/*
 * Keeps store-and-forward data in an embedded HSQL database in a per-pipeline directory. It
 * supplies the base datasource store with a data source, an SQL translator and load queries. An
 * inner database manager applies file log and defragmentation limits, read from system properties,
 * when it connects. The translator makes tables disk-cached and maps strings and datasets to HSQL
 * column types. The database is started in initialize before the base initialization runs, and
 * table verification also adds an attempt-count index when it is absent.
 */
package com.garvozo.ignition.gateway.history.stores;

import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.DefaultDBTranslator;
import com.garvozo.ignition.gateway.localdb.hsql.HsqlDbManager;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.EnumMap;

import javax.sql.DataSource;

/**
 * Stores pending data persistently in an HSQL database.
 */
public class HsqlDataStore extends AbstractDatasourceStore {
    private static final String PASSWORD = "dstorepass";
    private final HsqlDbManager hsql;

    public HsqlDataStore(String pipelineName, int maxRecords, File dataDir) {
        super(pipelineName);
        setMaxRecords(maxRecords);

        // Creates the data directory and any missing parents before the database manager is
        // pointed at it.
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        hsql = new DStoreHsqlDb(dataDir, pipelineName);
        hsql.setAutoBackupsEnabled(false);
        hsql.setAutoBackupCount(0);
    }

    @Override
    protected String getDescriptionKey() {
        return "StoreAndForward.DataSinks.HSQL.Name";
    }

    @Override
    public void initialize() throws Exception {
        // Starts the database first because getDataSource hands out the manager's data source,
        // which the base initialization may use.
        hsql.startup();
        super.initialize();
    }

    @Override
    public void shutdown() {
        // The public shutdown never compacts the database files.
        shutdown(false);
    }

    @Override
    protected DBTranslator getTranslator() {
        return new HsqlTranslator();
    }

    @Override
    protected DataSource getDataSource() {
        return hsql.getDataSource();
    }

    @Override
    protected void verifyTables() throws Exception {
        super.verifyTables();
        verifyIndexes();
    }

    /**
     * Reads HSQL's index metadata for any index on ATTEMPTCOUNT in DATASTORE_DATA and creates one
     * when the count is zero, so stores made without it are upgraded in place.
     */
    protected void verifyIndexes() throws SQLException {
        Connection conn = null;
        Statement stmt = null;
        boolean hasNdx = false;
        try {
            conn = getConnection();
            stmt = conn.createStatement();
            try (final ResultSet rs = stmt.executeQuery("SELECT count(*) FROM INFORMATION_SCHEMA.SYSTEM_INDEXINFO " +
                "where table_name='DATASTORE_DATA' and column_name='ATTEMPTCOUNT'")) {
                if (rs != null && rs.next()) {
                    if (rs.getInt(1) > 0) {
                        hasNdx = true;
                    }
                }
                DBUtilities.close(rs);
            }

            if (!hasNdx) {
                stmt.executeUpdate("CREATE INDEX attemptndx ON DATASTORE_DATA(ATTEMPTCOUNT)");
                getLogger().info("Upgraded data store: added index to cache table.");
            }
        }
        finally {
            DBUtilities.close(conn, stmt);
        }
    }

    @Override
    protected String getTransactionLoadQuery(int desiredSize, Date maxDate) {
        // Takes up to desiredSize rows still below the failure attempt limit, lowest id first.
        // With a limit of 3, a size of 100 and a non-null maxDate, this yields WHERE
        // attemptcount<3 and t_stamp<? ... LIMIT 100, with one placeholder that the date must be
        // bound to; a null maxDate drops that condition.
        return String.format("SELECT id, data, schemaid, attemptcount, t_stamp FROM %s " +
                "WHERE attemptcount<%d %s " +
                "ORDER BY id ASC " +
                "LIMIT %d using index",
            "datastore_data",
            storeAttemptsBeforeFailure,
            maxDate == null ? "" : "and t_stamp<?",
            desiredSize);
    }

    @Override
    protected String getQuarantineLoadQuery(long schemaId) {
        // Selects every row of one schema whose attempt count has reached the failure limit, in id
        // order.
        return String.format("SELECT id, data, schemaid, attemptcount, t_stamp FROM %s " +
                "WHERE attemptcount>=%d and schemaid=%d " +
                "ORDER BY id ASC",
            "datastore_data",
            storeAttemptsBeforeFailure,
            schemaId);
    }

    private void shutdown(boolean compact) {
        long start = System.currentTimeMillis();
        getLogger().info("Datacache store shutting down...");
        hsql.shutdown(compact);
        getLogger().info(String.format("Datacache store shut down in %d ms", System.currentTimeMillis() - start));
    }

    protected void performHouskeeping() {
        // Housekeeping here is only a database checkpoint.
        hsql.checkpoint();
    }

    private class DStoreHsqlDb extends HsqlDbManager {
        int logSize;
        int defragSize;

        public DStoreHsqlDb(File dbDir, String dbName) {
            super(IgnitionGateway.get(), dbDir, dbName, PASSWORD);
            try {
                // Both limits default to 50. If either property fails to parse, both fall back to
                // 50, so a bad log size also discards a valid defrag setting.
                logSize = Integer.parseInt(System.getProperty("ignition.datacache.log_size", "50"));
                defragSize = Integer.parseInt(System.getProperty("ignition.datacache.defrag_limit", "50"));
            }
            catch (Exception e) {
                log.error("Error loading data cache parameters. Default values will be used.", e);
                logSize = 50;
                defragSize = 50;
            }
        }

        protected String desc() {
            return "store and forward datacache \"" + HsqlDataStore.this.getPipelineName() + "\"";
        }

        @Override
        protected void onConnected(DataSource datasource) throws SQLException {
            super.onConnected(datasource);
            Connection con = null;
            Statement stmt = null;
            try {
                con = datasource.getConnection();
                stmt = con.createStatement();
                stmt.executeUpdate(String.format("SET FILES LOG SIZE %d", logSize));
                stmt.executeUpdate(String.format("SET FILES DEFRAG %d", defragSize));
            }
            catch (SQLException ex) {
                log.warn("Unable to issue initialization commands on " + desc(), ex);
            }
            finally {
                DBUtilities.close(con, stmt);
            }
        }

        protected LoggerEx newLogger() {
            return HsqlDataStore.this.getLogger();
        }
    }

    public static class HsqlTranslator extends DefaultDBTranslator {
        public HsqlTranslator() {
            // Rewrites the inherited create statement to CREATE CACHED TABLE so HSQL keeps rows on
            // disk rather than wholly in memory, and uses an identity column starting at 1 for
            // auto-increment ids.
            createTable = createTable.replace("CREATE TABLE", "CREATE CACHED TABLE");
            autoIncTypeDef = "INT GENERATED BY DEFAULT AS IDENTITY (START WITH 1)"; // sql type
        }

        @Override
        protected EnumMap<DataType, String> createTypeMap() {
            EnumMap<DataType, String> ret = super.createTypeMap();
            // Strings become LONGVARCHAR and datasets varbinary of 1048576 bytes (1 MiB); other
            // types keep the inherited mapping.
            ret.put(DataType.String, "LONGVARCHAR");
            ret.put(DataType.DataSet, String.format("varbinary(%d)", 1048576));
            return ret;
        }
    }
}
