/*
 * Keeps store-and-forward history in three JDBC tables: one for serialized data rows with an
 * attempt count, one for schemas deduplicated by signature, and one with the last error message
 * per schema. Rows whose attemptcount is below storeAttemptsBeforeFailure can be forwarded; rows
 * at or above it are quarantined. syncdStoreData writes rows, and syncdTakeNext and
 * loadTransactions read them back grouped by schema into DatasourceForwardTransaction objects.
 * Those objects call markComplete or markFailed to delete rows, raise their attempt counts, or
 * store bad data again. Record counts are cached and refreshed on a background thread once they
 * are older than CACHED_VALUE_MAX_AGE, and initialize checks and updates the tables.
 */
package com.garvozo.ignition.gateway.history.stores;

import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.cluster.ClusterUtil;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.history.AbstractBulkForwardTransaction;
import com.garvozo.ignition.gateway.history.CacheOptimizedData;
import com.garvozo.ignition.gateway.history.CacheOptimizedSchema;
import com.garvozo.ignition.gateway.history.DataTransaction;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalDataXmlWriter;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.QuarantineManager;
import com.garvozo.ignition.gateway.history.QuarantineStore;
import com.garvozo.ignition.gateway.history.QuarantinedDataInfo;
import com.garvozo.ignition.gateway.history.RetryHistoricalData;
import com.garvozo.ignition.gateway.history.TransactionSet;
import com.garvozo.ignition.gateway.history.sf.BasicDataTransaction;
import com.garvozo.ignition.gateway.history.sf.BasicTransactionSet;
import com.garvozo.ignition.gateway.localdb.DatasourceDBInterface;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.web.util.LocalizedMessageException;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * Subclasses supply the datasource, the translator and the two load queries. A load query must
 * return columns in the order id, data, schemaid, attemptcount, t_stamp, because loadTransactions
 * and doExport read them by position.
 */
public abstract class AbstractDatasourceStore extends AbstractStore implements QuarantineManager, QuarantineStore {

    protected final static String DATA_TABLE = "datastore_data";
    protected final static String SCHEMA_TABLE = "datastore_schema";
    protected final static String ERROR_TABLE = "datastore_errors";
    /**
     * Age in milliseconds (60 seconds) after which the cached record counts are refreshed.
     */
    protected final static int CACHED_VALUE_MAX_AGE = 60000;

    /**
     * A forwarded row is deleted, while a failed row gets its attemptcount raised by one. Once
     * that count reaches storeAttemptsBeforeFailure, the count queries and getQuarantinedDataInfo
     * treat the row as quarantined.
     */
    private static final String SUCCESS_QUERY = "DELETE FROM " + DATA_TABLE + " WHERE id=?";
    private static final String FAILURE_QUERY = "UPDATE " + DATA_TABLE + " SET attemptcount=attemptcount+1 WHERE id=?";
    /**
     * storeErrorMessage tries this update first and uses the insert only when no row matched, so
     * each schema id keeps a single error row.
     */
    private static final String UPD_ERR_QUERY = "UPDATE " + ERROR_TABLE + " SET message=? WHERE schemaid=?";
    private static final String INS_ERR_QUERY = "INSERT INTO " + ERROR_TABLE + "(message,schemaid) values(?,?)";

    /**
     * Maps a signature to its schema table id. getSchemaId fills it and no other code in this
     * class removes entries.
     */
    protected Map<String, Integer> schemaIdCache = new HashMap<>();
    /**
     * Schema prototypes by schema id, used to rebuild cache-optimized data. Both getSchemaId and
     * getOptimizedSchema fill it.
     */
    protected Map<Integer, CacheOptimizedSchema> schemaProtoCache = Collections.synchronizedMap(new HashMap<Integer, CacheOptimizedSchema>());
    /**
     * Last error message per schema id, written by storeErrorMessage and read by
     * getLastErrorMessage.
     */
    protected Map<Integer, String> errMsgCache = new HashMap<>();
    /**
     * -1 means the count is unknown. The background count thread writes this value and other
     * callers read it, which is why it is volatile.
     */
    protected volatile int cachedDataCount = -1;
    protected int cachedQuarantinedDataCount = -1;
    /**
     * Set to Long.MAX_VALUE while a refresh is pending. This makes now minus the timestamp
     * negative, so the age checks cannot start a second refresh until updateCachedCounts stores
     * the real time again.
     */
    protected long lastCacheUpdateTS = 0;
    /**
     * Guards countUpdateThread so that at most one count refresh thread exists at a time.
     */
    protected final Object countUpdateLock = new Object();
    protected Thread countUpdateThread = null;
    /**
     * The finally block clears countUpdateThread even when the count queries fail, so a later
     * resetCachedValues can start a new thread.
     */
    protected Runnable countUpdateRunnable = () -> {
        try {
            updateCachedCounts();
        } finally {
            synchronized (countUpdateLock) {
                countUpdateThread = null;
            }
        }
    };
    /**
     * Long.MAX_VALUE stands for "not known or no forwardable data".
     */
    protected long cachedOldestTS = Long.MAX_VALUE;

    protected AbstractDatasourceStore(String datasourceName) {
        super(datasourceName);
    }

    @Override
    protected boolean supportsQuarantine() {
        return true;
    }

    @Override
    public QuarantineManager getQuarantineManager() {
        return this;
    }

    /**
     * Return the datasource connected to this store.
     *
     * @return connected datasource
     */
    protected abstract DataSource getDataSource();

    /**
     * Return the translator initialized by the datasource connected to this store.
     *
     * @return associated translator
     */
    protected abstract DBTranslator getTranslator();

    protected DatasourceDBInterface getDBInterface() {
        // A new interface object is built on each call from the current datasource.
        return new DatasourceDBInterface(getDataSource());
    }

    protected Connection getConnection() throws SQLException {
        // Returns null when there is no datasource. Otherwise each call opens a new connection,
        // which the caller must close.
        return getDataSource() == null ? null : getDataSource().getConnection();
    }

    public void initialize() throws Exception {
        // Creates or alters the three store tables so that they carry the required columns.
        verifyTables();
    }

    // create a DBTableSchema object
    protected DBTableSchema createTableSchema(String name) {
        return new DBTableSchema(name, getTranslator());
    }

    /**
     * The column names declared here are the ones that every query in this class uses.
     */
    protected List<DBTableSchema> getRequiredTables() {
        List<DBTableSchema> ret = new ArrayList<>();

        // create the three data store tables
        final DBTableSchema data = createTableSchema(DATA_TABLE);
        final DBTableSchema schema = createTableSchema(SCHEMA_TABLE);
        final DBTableSchema err = createTableSchema(ERROR_TABLE);

        // now populate them with the columns that must exist
        data.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        data.addRequiredColumn("data", DataType.DataSet, null);
        data.addRequiredColumn("schemaid", DataType.Int4, null);
        data.addRequiredColumn("t_stamp", DataType.DateTime, null);
        // attemptcount is indexed because counts, loads and quarantine queries all filter on it
        // against storeAttemptsBeforeFailure.
        data.addRequiredColumn("attemptcount", DataType.Int4, EnumSet.of(ColumnProperty.Indexed));
        data.addRequiredColumn("data_count", DataType.Int4, null);

        // storeSchema reads back the id of a new schema as max(id), so this column must grow with
        // each insert.
        schema.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("signature", DataType.String, null);
        schema.addRequiredColumn("record", DataType.DataSet, null);

        // schemaid is indexed but not a key; storeErrorMessage keeps it at one row per schema.
        err.addRequiredColumn("schemaid", DataType.Int4, EnumSet.of(ColumnProperty.Indexed));
        err.addRequiredColumn("message", DataType.String, null);

        // tack them on to our list
        ret.add(data);
        ret.add(schema);
        ret.add(err);

        return ret;
    }

    protected void verifyTables() throws Exception {
        // All tables are checked on one connection, which the finally block closes. The first
        // table that fails stops the loop and its exception propagates.
        Connection conn = null;
        List<DBTableSchema> tables = getRequiredTables();
        try {
            conn = getConnection();
            for (DBTableSchema table : tables) {
                table.verifyAndUpdate(conn);
            }
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Determines if a particular historical data is cache optimized... this
     * method will allow the use of a schema & record parser to reduce the
     * data storage needed for similar historical data to be stored.
     * @param data the historical data object.
     * @return true if the data is cache optimized.
     */
    protected boolean isCacheOptimized(HistoricalData data) {
        // True for CacheOptimizedData and its subclasses. Only the value data of such objects goes
        // into the data table, and their schema is kept once in the schema table.
        return CacheOptimizedData.class.isAssignableFrom(data.getClass());
    }

    @Override
    protected int syncdGetDataCount() {
        // Returns the cached value at once, even when it is stale, and only starts a refresh.
        // Before the first refresh finishes the result is -1. Math.max clamps negative counts: a
        // cached count of 5 followed by a take of 8 gives -3, which is reported as -1.
        if (System.currentTimeMillis() - lastCacheUpdateTS > CACHED_VALUE_MAX_AGE) {
            resetCachedValues();
        }
        return Math.max(-1, cachedDataCount);
    }

    @Override
    protected int syncdGetQuarantinedDataCount() {
        if (System.currentTimeMillis() - lastCacheUpdateTS > CACHED_VALUE_MAX_AGE) {
            resetCachedValues();
        }
        // Can be -1 until the first background refresh has finished.
        return cachedQuarantinedDataCount;
    }

    protected void resetCachedValues() {
        // Setting the timestamp first blocks further age-triggered refreshes, even when a refresh
        // thread is already running and no new thread is started.
        lastCacheUpdateTS = Long.MAX_VALUE;
        synchronized(countUpdateLock) {
            if(countUpdateThread == null) {
                countUpdateThread = new Thread(countUpdateRunnable, "gateway-storeforward-countupdates");
                countUpdateThread.start();
            }
        }
    }

    /**
     * If either query fails, the store is marked faulted and the counts keep their earlier values.
     * The finally block still stamps the time, so the next attempt waits another full
     * CACHED_VALUE_MAX_AGE.
     */
    private void updateCachedCounts() {
        try {
            cachedDataCount = queryDataCount(false);
            cachedQuarantinedDataCount = queryDataCount(true);
        } catch(Exception e) {
            setFaulted("Error retrieving data store record count.", e);
            return;
        } finally {
            lastCacheUpdateTS = System.currentTimeMillis();
        }
    }

    /**
     * Sums data_count, not rows. For example, with storeAttemptsBeforeFailure of 3, attempt counts
     * 0 to 2 are counted as forwardable and counts of 3 or more as quarantined.
     */
    private int queryDataCount(boolean quarantined) throws SQLException {
        return TypeUtilities.toInteger(
                getDBInterface().runScalarQuery(
                        String.format("SELECT SUM(data_count) FROM %s WHERE attemptcount %s %d",
                            DATA_TABLE,
                            quarantined ? ">=" : "<",
                            storeAttemptsBeforeFailure)));
    }

    @Override
    protected long syncdGetOldestTimestamp() {
        try {
            // When the store is faulted or empty, the cache is reset and no query runs.
            if (isFaulted() || getDataCount() == 0) {
                return (cachedOldestTS = Long.MAX_VALUE);
            } else if (cachedOldestTS == Long.MAX_VALUE) {
                Date time = TypeUtilities.toDate(
                        getDBInterface().runScalarQuery(
                                String.format("SELECT min(t_stamp) FROM %s WHERE attemptcount<%d", DATA_TABLE, storeAttemptsBeforeFailure)));
                cachedOldestTS = time.getTime();
                // A zero time is treated the same as having no forwardable rows.
                if (cachedOldestTS == 0) cachedOldestTS = Long.MAX_VALUE;
            }
        } catch (SQLException e) {
            // On a query error the earlier cached value is returned.
            getLogger().error("Error retrieving oldest record timestamp.", e);
        }
        return cachedOldestTS;
    }


    @Override
    public void storeQuarantinedData(HistoricalData data, Exception failureReason) throws Exception {
        //force into the data store with the maximum number of failed attempts.
        //and include a specified failure message
        synchronized (storeLock) {
            // The attempt count is set to the threshold, so the rows count as quarantined at once.
            // A null reason becomes an empty string so that syncdStoreData still writes an error
            // row for each schema.
            syncdStoreData(data, storeAttemptsBeforeFailure, failureReason == null ? "" : failureReason.getMessage());
        }
    }

    @Override
    protected void syncdStoreData(HistoricalData data) throws Exception {
        // Attempt 0 with no reason stores forwardable rows and writes no error message.
        syncdStoreData(data, 0, null);
    }

    /**
     * Stores historical data into the DataStore.  This can be called with a general
     * HistoricalData object, or a DataTransaction.  Regardless, the stream is
     * deconstructed into smaller components to simplify the querying for future
     * uses of the data.
     * @param data The historical data to store into the data cache.
     * @param attemptCount The number of time this data has been attempted by the blaster.
     * @param failureReason An optional failure message that, if provided, will be
     *            stored to the error table and linked to the schema id of the incoming data.
     * @throws Exception thrown if there is an error occurring while storing the data.
     */
    @SuppressWarnings("unchecked")
    protected void syncdStoreData(HistoricalData data, int attemptCount, String failureReason) throws Exception {
        //  Write the data to the store
        if (isFull())
            throw new LocalizedMessageException("StoreAndForward.StoreFull");
        // Quarantined here means the attempt count equals the threshold. This flag decides which
        // cached count grows and whether error messages are written.
        boolean quarantined = attemptCount == storeAttemptsBeforeFailure;
        Connection conn = null;
        Set<Integer> schemaIds = new HashSet<>();
        long startTime = System.currentTimeMillis();
        // If the connection cannot be opened, the error is logged and the method returns without
        // writing anything, changing any count, or throwing.
        try {
            conn = getConnection();
            // With auto-commit off, all rows of one call, and any schema rows getSchemaId inserts
            // on this connection, commit or roll back together.
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            getLogger().error("Error opening connection to data store.", e);
            return;
        }
        try {
            // The attempt count goes into the SQL text as a literal, and t_stamp comes from the
            // database clock.
            String query = String.format("INSERT INTO %s(data,schemaid,t_stamp,attemptcount,data_count) VALUES(?,?,CURRENT_TIMESTAMP,%d,?)", DATA_TABLE, attemptCount);
            PreparedStatement stmt = conn.prepareStatement(query);
            int batchCount = 0;

            List<HistoricalData> dataList;
            // A DataTransaction is split into its members, each stored as its own row under its
            // own schema id. Other data becomes a one-element list.
            if (data instanceof DataTransaction) {
                dataList = ((DataTransaction) data).getData();
            } else {
                dataList = Arrays.asList(data);
            }
            try {
                for (HistoricalData d : dataList) {
                    Integer schema = getSchemaId(conn, d);
                    byte[] bytes;
                    // Cache-optimized data stores only its value data. reconstituteHistoricalData
                    // later rebuilds the full object from the schema prototype.
                    if (isCacheOptimized(d)) {
                        bytes = serializeObject(((CacheOptimizedData) d).getValueData());
                    } else {
                        bytes = serializeObject(d);
                    }
                    schemaIds.add(schema);

                    stmt.setBytes(1, bytes);
                    stmt.setInt(2, schema);
                    // data_count is what the SUM queries add up for the cached counts and the
                    // quarantine info.
                    stmt.setFloat(3, d.getDataCount());
                    stmt.addBatch();
                    batchCount++;
                    if (getLogger().isTraceEnabled())
                        getLogger().trace(String.format("Stored '%s' with %d points in %d bytes", d.getSignature(), d.getDataCount(), bytes.length));
                }
                // The batch runs only when at least one row was added, for example not for an
                // empty transaction.
                if (batchCount > 0)
                    stmt.executeBatch();
            } finally {
                DBUtilities.close(null, stmt);
            }
            conn.commit();
        } catch (Exception e) {
            getLogger().error("Error storing to data cache.", e);
            DBUtilities.rollback(conn);
        } finally {
            DBUtilities.close(conn, null);
        }

        // One error message is written per distinct schema id. This runs after the connection is
        // closed and goes through separate connections from getDBInterface.
        if (quarantined && failureReason != null) {
            // populate the error table with the supplied error codes
            for (Integer sid : schemaIds) {
                storeErrorMessage(sid, failureReason);
            }
        }

        // increase the cached counts
        if (quarantined) {
            if (cachedQuarantinedDataCount >= 0)
                cachedQuarantinedDataCount += data.getDataCount();
        } else {
            if (cachedDataCount < 0) cachedDataCount = 0;
            cachedDataCount += data.getDataCount();
        }

        // Records the time taken and the number of points stored.
        getStoreStatus().getStorageMetric().update(startTime, data.getDataCount());
    }

    /**
     * Retrieves the ID from the Schema table in the store and forward database.
     *
     * @param conn A database connection to load from.
     * @param data The historical data value to get the schema ID for.
     * @return An integer ID representing the schema for the data.
     * @throws Exception Thrown if there is an error loading the schema for the data.
     */
    protected Integer getSchemaId(Connection conn, HistoricalData data) throws
            Exception {
        // Looks up the id in order: the in-memory cache, then the schema table by signature, then
        // a new insert through storeSchema on the caller's connection.
        String signature = data.getSignature();
        Integer ret = schemaIdCache.get(signature);
        if (ret == null) {
            CacheOptimizedSchema schema = isCacheOptimized(data) ? ((CacheOptimizedData) data).getSchema() : null;
            DatasourceDBInterface db = getDBInterface();
            // This lookup goes through getDBInterface and not through conn.
            List<List<Object>> res = db.runPrepQuery("SELECT id FROM " + SCHEMA_TABLE + " WHERE signature=?", signature);
            if (res != null && res.size() > 0 && res.get(0).size() > 0)
                ret = TypeUtilities.toInteger(res.get(0).get(0));
            else
                ret = storeSchema(conn, signature, schema);
            // The id is cached for every signature, but a prototype is cached only for
            // cache-optimized data.
            schemaIdCache.put(signature, ret);
            if (schema != null)
                schemaProtoCache.put(ret, schema);
        }
        return ret;
    }

    /**
     * Stores schema information for a record in the store.
     *
     * @param conn A database connection to write to.
     * @param signature The signature/Name of the data being represented.
     * @param schema  The schema information for the data being represented.
     * @return An integer ID representing the schema now stored in the store.
     * @throws Exception an exception is issued if there is any errors storing
     * to the datastore.
     */
    protected int storeSchema(Connection conn, String signature,
                              CacheOptimizedSchema schema) throws Exception {
        Integer ret = null;
        PreparedStatement insStmt = null;
        Statement maxStmt = null;
        long start = System.currentTimeMillis();

        getLogger().debug("Starting to store optimized schema.");
        try {
            // Non-optimized data gets a SQL null record, so getOptimizedSchema finds no prototype
            // for it.
            String query = String.format("INSERT INTO %s(signature, record) VALUES(?,%s)",
                    SCHEMA_TABLE, schema == null ? "null" : "?");
            insStmt = conn.prepareStatement(query);
            insStmt.setString(1, signature);
            if (schema != null) {
                byte[] data = serializeObject(schema);
                // The gzip-serialized schema is bound as a stream of its exact byte length.
                insStmt.setBinaryStream(2, new ByteArrayInputStream(data), data.length);
            }
            insStmt.executeUpdate();
        } finally {
            DBUtilities.close(null, insStmt);
        }

        // now retrieve the id of the new schema
        try {
            // The new id is read as the largest id in the schema table. This runs on the same
            // connection, so it sees the uncommitted insert.
            maxStmt = conn.createStatement();
            ResultSet rs = maxStmt.executeQuery("SELECT max(id) FROM " + SCHEMA_TABLE);
            if (rs != null && rs.next()) {
                ret = rs.getInt(1);
            }
            if (rs != null) rs.close();
            // An empty result ends the store with IllegalArgumentException, which syncdStoreData
            // catches and rolls back.
            if (ret == null)
                throw new IllegalArgumentException("Historical record could not be stored to schema table.");
            rs.close();
        } finally {
            DBUtilities.close(null, maxStmt);
        }

        if (getLogger().isDebugEnabled()) {
            getLogger().debugf("Optimized schema stored in %d ms", System.currentTimeMillis() - start);
        }
        return ret;
    }

    /**
     * Deletes schema rows that no data row and no error row refer to. It does not touch
     * schemaIdCache or schemaProtoCache, and it runs only while the store is started. Errors are
     * logged, not thrown.
     */
    public void cleanupSchemas() {
        if (isStarted()) {
            long start = System.currentTimeMillis();
            getLogger().debug("Starting to cleanup unneeded schema records");

            String query = String.format("DELETE FROM %s WHERE ID not in (SELECT schemaid FROM %s UNION SELECT schemaid FROM %s)",
                    SCHEMA_TABLE, DATA_TABLE, ERROR_TABLE);
            try (
                    Connection conn = getConnection();
                    PreparedStatement stmt = conn.prepareStatement(query)
            ) {
                int deleted = stmt.executeUpdate();
                getLogger().debugf("Schema cleanup removed %d records in %d ms", deleted, System.currentTimeMillis() - start);
            } catch (Exception e) {
                getLogger().error("Error thrown while attempting to cleanup stale schema records", e);
            }
        } else {
            getLogger().debugf("Won't execute schema cleanup, data store is not running.");
        }
    }

    /**
     * Retrieves a prototypical object that represents how a particular optimized
     * data object can be optimally parsed... this object is cached internally
     * locally for faster retrieval.
     * @param id the id of the schema to retrieve
     * @return a schema prototype object that can be used to parse data points
     * that similarly fit the schema.
     */
    protected CacheOptimizedSchema getOptimizedSchema(Integer id) {
        // The cache is checked first. A missing row returns null and is not cached, so the next
        // call queries again.
        if (this.schemaProtoCache.containsKey(id))
            return this.schemaProtoCache.get(id);

        CacheOptimizedSchema ret = null;
        String query = String.format("SELECT record FROM %s WHERE id=?", SCHEMA_TABLE);
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(query);
            stmt.setInt(1, id);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                // The record column holds the bytes written by storeSchema, restored through
                // deserializeObject.
                ret = (CacheOptimizedSchema) deserializeObject(rs.getBytes(1));
                schemaProtoCache.put(id, ret);
            }
        } catch (Exception e) {
            getLogger().error("Error reading record schema from data store.", e);
            // Any read or cast error is logged and gives null. reconstituteHistoricalData turns
            // that null into an IllegalArgumentException.
            return null;
        } finally {
            DBUtilities.close(conn, stmt);
        }
        return ret;
    }

    protected byte[] serializeObject(Object data) {
        try {
            // The cast means an object that is not Serializable fails here too, with a
            // ClassCastException that is wrapped as IllegalArgumentException.
            return ClusterUtil.serializeAndGZipObject((Serializable) data);
        } catch (Exception e) {
            getLogger().error("Error serializing data for data store.", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns null for null bytes or for any error while unzipping or deserializing. Callers skip
     * such rows.
     */
    public Object deserializeObject(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else {
            try {
                return ClusterUtil.unzipAndDeserializeObject(IgnitionGateway.get(), bytes);
            } catch (Exception e) {
                getLogger().error("Error deserializing data from data store.", e);
                return null;
            }
        }
    }

    @Override
    protected TransactionSet syncdTakeNext(boolean wait, int desiredTransactionSize, Date olderThan) throws InterruptedException {
        TransactionSet ret = null;
        // Resetting the cache makes syncdGetOldestTimestamp query again after this take.
        cachedOldestTS = Long.MAX_VALUE;
        // The loop repeats only when wait is true and nothing loaded. It ends when data arrives or
        // the store is no longer initialized.
        while (ret == null && isInitialized()) { // check initialized.
            long start = System.currentTimeMillis();
            ret = loadTransactions(desiredTransactionSize, olderThan);
            if ((ret == null || ret.isEmpty()) && wait) {
                waitForData();
            } else {
                if (ret != null) {
                    int dataCount = ret.getDataCount();
                    if (!ret.isEmpty()) {
                        // The count is lowered only while it is positive. A count that goes below
                        // zero is clamped to -1 by syncdGetDataCount.
                        if (cachedDataCount > 0)
                            cachedDataCount -= dataCount;
                        getStoreStatus().getTakeMetric().update(start, dataCount);
                    }
                }
                // An empty set is turned into null, so callers see either null or a set with data.
                return ret == null || ret.isEmpty() ? null : ret;
            }
        }
        if (getLogger().isDebugEnabled())
            getLogger().debugf("After returning data for forward, store still has %d records.", getDataCount());
        return null;
    }

    protected abstract String getTransactionLoadQuery(int desiredSize, Date maxDate);
    protected abstract String getQuarantineLoadQuery(long schemaid);

    /**
     * Builds one transaction per schema id. That transaction's attempt count and timestamp come
     * from the first row of the schema that the query returns.
     */
    protected TransactionSet loadTransactions(int desiredSize, Date maxDate) {
        BasicTransactionSet set = new BasicTransactionSet();
        Set<Integer> badIds = new HashSet<>();
        Set<Integer> goodIds = new HashSet<>();

        Connection conn = null;
        PreparedStatement stmt = null;

        String query = getTransactionLoadQuery(desiredSize, maxDate);

        try {
            conn = getConnection();
            stmt = conn.prepareStatement(query);
            // A subclass query must have exactly one timestamp placeholder when maxDate is given,
            // and none otherwise.
            if (maxDate != null) {
                stmt.setTimestamp(1, new Timestamp(maxDate.getTime()));
            }
            ResultSet rs = stmt.executeQuery();
            Map<Integer, DatasourceForwardTransaction> transactionMap = new HashMap<>();
            while (rs.next()) {
                Integer id = rs.getInt(1);
                try {
                    Object data = deserializeObject(rs.getBytes(2));
                    int schemaId = rs.getInt(3);
                    // A row whose bytes cannot be deserialized is skipped but still recorded as a
                    // good id. It is neither added to a transaction nor marked failed.
                    if (data != null) {
                        DatasourceForwardTransaction trans = transactionMap.get(schemaId);
                        if (trans == null) {
                            Timestamp ts = rs.getTimestamp(5);
                            trans = new DatasourceForwardTransaction(schemaId, rs.getInt(4), ts.getTime());
                            transactionMap.put(schemaId, trans);
                        }
                        // The row id is kept with the data, so that completing or failing the
                        // transaction acts on exactly these rows.
                        trans.addData(rs.getInt(1), reconstituteHistoricalData(schemaId, data));
                    }
                    goodIds.add(id);
                } catch (Exception e) {
                    getLogger().error("Error loading data record from data store.", e);
                    badIds.add(id);
                }
            }
            for (DatasourceForwardTransaction t : transactionMap.values()) {
                set.add(t);
            }
            if (getLogger().isTraceEnabled()) {
                getLogger().tracef("Returning data ids for forward: %s", goodIds);
            }
        } catch (SQLException e) {
            // On a SQL error, the transactions built so far are still returned.
            getLogger().error("Error loading forward transaction from data store.", e);
        } finally {
            DBUtilities.close(conn, stmt);
        }

        if (badIds.size() > 0) {
            // Bad rows get their attempt count raised with no error message, so repeated failures
            // move them into quarantine.
            markFailed(badIds, null, null);
        }
        return set;
    }


    /**
     * Writes the rows of one schema through the writer, with consecutive rows of equal flavor
     * grouped under one data element. For example, flavors A, A, B give: start A, two records,
     * end, start B, one record, end.
     */
    protected void doExport(long schemaid, HistoricalDataXmlWriter writer) throws Exception {
        Connection conn = null;
        PreparedStatement stmt = null;
        String query = getQuarantineLoadQuery(schemaid);

        try {
            conn = getConnection();
            stmt = conn.prepareStatement(query);
            ResultSet rs = stmt.executeQuery();
            HistoryFlavor lastFlavor = null;
            while (rs.next()) {
                Object data = deserializeObject(rs.getBytes(2));
                int schemaId = rs.getInt(3);
                if (data != null) {
                    HistoricalData hd = reconstituteHistoricalData(schemaId, data);
                    HistoryFlavor f = hd.getFlavor();
                    if (lastFlavor == null || !lastFlavor.equals(f, true)) {
                        if (lastFlavor != null) {
                            writer.endElement();
                        }

                        writer.startDataElement(f);
                        lastFlavor = f;
                    }
                    f.writeToXml(writer, hd);
                }
            }
            // Closes the last open element. Nothing is written when no row held data.
            if (lastFlavor != null) writer.endElement();
        } catch (SQLException e) {
            getLogger().error("Error loading forward transaction from data store.", e);
        } finally {
            DBUtilities.close(conn, stmt);
        }
    }

    protected HistoricalData reconstituteHistoricalData(int schemaId, Object rawData)
            throws Exception {
        // Fully serialized data is returned unchanged; only cache-optimized value data needs its
        // schema prototype.
        if (rawData instanceof HistoricalData) {
            return (HistoricalData) rawData;
        } else {
            CacheOptimizedSchema proto = getOptimizedSchema(schemaId);
            if (proto == null) throw new IllegalArgumentException("Cannot find record information for schema.");
            return proto.createData(rawData);
        }
    }

    protected void markComplete(Set<Integer> ids) {
        // Deletes each given row in one database transaction.
        getLogger().tracef("Marking success for ids: %s", ids);
        runQueryForIds(SUCCESS_QUERY, ids);
    }

    protected void markFailed(Set<Integer> ids, Integer schemaId, String reason) {
        getLogger().tracef("Marking failure for ids: %s", ids);
        // Raises the attempt count of each row, then records a message when either a schema id or
        // a reason is given.
        runQueryForIds(FAILURE_QUERY, ids);
        if (schemaId != null || reason != null) {
            storeErrorMessage(schemaId, reason);
        }
        // A refresh is forced because rows may have just reached the quarantine threshold.
        resetCachedValues();
    }

    /**
     * Runs the single-parameter query once per id inside one transaction and commits at the end.
     * An empty set commits nothing. Errors are logged, not thrown.
     */
    protected void runQueryForIds(String query, Set<Integer> tableIds) {
        Connection c = null;
        PreparedStatement s = null;
        try {
            c = getConnection();
            c.setAutoCommit(false);
            s = c.prepareStatement(query);

            for (Integer id : tableIds) {
                s.setInt(1, id);
                s.executeUpdate();
            }
            c.commit();
        } catch (Exception e) {
            getLogger().error("Error updating data store row status.", e);
        } finally {
            if (s != null) { try { s.close(); } catch (Exception ignored) {} }
            DBUtilities.close(c, null);
        }
    }

    /**
     * Updates the ERROR_TABLE section of the store and forward database, to
     * reflect the last error that took place when trying to store the given
     * schema to a historian.
     *
     * @param schemaId An integer representing the schema id that is having errors.
     * @param err Any exception or error that is associated with this error.
     */
    protected void storeErrorMessage(Integer schemaId, String err) {
        // The write is skipped when the message equals the cached one, ignoring case. The cache is
        // updated before the database write, so a failed write is not retried for the same
        // message.
        String lastMsg = errMsgCache.get(schemaId);
        if (!TypeUtilities.equalsIgnoreCase(lastMsg, err)) {
            errMsgCache.put(schemaId, err);
            try {
                // Update first, then insert only when no row was updated, keeping one error row
                // per schema id.
                if (this.getDBInterface().runPrepUpdate(UPD_ERR_QUERY, err, schemaId.intValue()) == 0)
                    this.getDBInterface().runPrepUpdate(INS_ERR_QUERY, err, schemaId.intValue());
            } catch (Exception e) {
                getLogger().error("Error storing forward failure message.", e);
            }
        }
    }

    protected String getLastErrorMessage(Integer schemaId) {
        // Reads from the cache first, then from the error table. A null result is cached as null,
        // which the next call treats as a miss.
        String ret = errMsgCache.get(schemaId);
        if (ret == null) {
            try {
                List<List<Object>> res = this.getDBInterface().runPrepQuery(
                        String.format("SELECT message FROM %s WHERE schemaid=?", ERROR_TABLE), schemaId);
                if (res != null && res.size() > 0 && res.get(0).size() > 0)
                    ret = (String) res.get(0).get(0);
                errMsgCache.put(schemaId, ret);
            } catch (Exception e) {
                getLogger().error("Error retrieving last forward error message.", e);
                ret = null;
            }
        }
        return ret;
    }

    protected void reportStats(StatMetric stats) {
        // Writes the metric only when debug logging is on.
        if (getLogger().isDebugEnabled())
            getLogger().debug(stats.toString());
    }


    /**
     * Describes one schema's quarantined rows. The id is the schema id, which unquarantineData,
     * deleteQuarantinedData and exportQuarantinedData accept back.
     */
    public static class SchemaQuarantineInfo implements QuarantinedDataInfo {
        private Long schemaId;
        private int dataCount;
        private String desc;
        private String reason;

        @Override
        public int getDataCount() {
            return dataCount;
        }

        public void setDataCount(int dataCount) {
            this.dataCount = dataCount;
        }

        @Override
        public String getDescription() {
            return desc;
        }

        public void setDescription(String desc) {
            this.desc = desc;
        }

        @Override
        public Long getId() {
            return schemaId;
        }

        public void setId(Long schemaId) {
            this.schemaId = schemaId;
        }

        @Override
        public String getQuarantineReason() {
            return reason;
        }

        public void setQuarantineReason(String reason) {
            this.reason = reason;
        }
    }

    @Override
    public List<QuarantinedDataInfo> getQuarantinedDataInfo() {
        List<QuarantinedDataInfo> retVal = new ArrayList<>();

        // Groups quarantined rows by schema and sums their points, giving one entry per schema.
        String query = String.format("SELECT schemaid, SUM(data_count) FROM %s WHERE attemptcount>=%d GROUP BY schemaid", DATA_TABLE, storeAttemptsBeforeFailure);
        String schemaQuery = "SELECT signature FROM %s WHERE id=%d";
        try {
            List<List<Object>> data = getDBInterface().runQuery(query);
            for (List<Object> row : data) {
                SchemaQuarantineInfo info = new SchemaQuarantineInfo();
                long id = TypeUtilities.toLong(row.get(0));
                // The description is the schema signature, looked up with one extra query per
                // schema.
                String desc = TypeUtilities.toString(getDBInterface().runScalarQuery(String.format(schemaQuery, SCHEMA_TABLE, id)));

                info.setId(id);
                info.setDataCount(TypeUtilities.toInteger(row.get(1)));
                // A null or empty signature is shown as "Tag History Data".
                info.setDescription((desc == null || "".equals(desc)) ? "Tag History Data" : desc);
                // Cast to int because errMsgCache has Integer keys, and a Long key would never
                // match in the HashMap.
                info.setQuarantineReason(getLastErrorMessage((int)id));
                retVal.add(info);
            }
        } catch(Exception e) {
            // On an error, the entries built so far are returned.
            getLogger().error("Error retrieving quarantined data.", e);
        }
        return retVal;
    }

    @Override
    public void unquarantineData(@NotNull List<Long> quarantinedDataIds) {
        try{

            if(getLogger().isTraceEnabled())
                getLogger().trace(String.format("Unquarantine call with IDs: %s", quarantinedDataIds));

            // Resetting attemptcount to 0 makes the schema's quarantined rows forwardable again.
            // Rows of that schema below the threshold are not changed.
            String query = String.format("UPDATE %s SET attemptcount=0 WHERE schemaid=? AND attemptcount>=%d", DATA_TABLE, storeAttemptsBeforeFailure);
            runQuarantineQueryForIds(query, quarantinedDataIds);
            // Refreshes the counts, since points move between the quarantined and forwardable
            // totals.
            resetCachedValues();
        }
        catch(SQLException e){
            getLogger().error("Error unquarantining data.", e);
        }
    }

    @Override
    public void deleteQuarantinedData(@Nonnull List<Long> quarantinedDataIds) {
        try{
            if(getLogger().isDebugEnabled())
                getLogger().tracef("Delete call with IDs: %s", quarantinedDataIds);

            // Only quarantined rows are deleted. The schema's error row stays, and cleanupSchemas
            // keeps any schema that an error row still refers to.
            String query = String.format("DELETE FROM %s WHERE schemaid=? AND attemptcount>=%d", DATA_TABLE, storeAttemptsBeforeFailure);
            runQuarantineQueryForIds(query, quarantinedDataIds);
            // Refreshes the counts so the removed points leave the quarantined total.
            resetCachedValues();
        }
        catch(SQLException e){
            getLogger().error("Error deleting quarantined data.", e);
        }
    }

    /**
     * Each id runs as its own update through getDBInterface, with no transaction across ids. The
     * first failure stops the rest and propagates.
     */
    protected void runQuarantineQueryForIds(String query, @Nonnull List<Long> ids) throws SQLException {
        for(Long id : ids)
            getDBInterface().runPrepUpdate(query, id.intValue());
    }

    @Override
    public void exportQuarantinedData(List<Long> quarantinedDataIds, HistoricalDataXmlWriter writer) throws Exception {
        // Each schema is exported in turn into the same writer, one group of flavor elements after
        // another.
        for(Long id : quarantinedDataIds)
            doExport((long)id, writer);
    }

    /*
     ***** Inner Class ***** Inner Class ***** Inner Class ***** Inner Class ***** Inner Class ***** Inner Class *****
     */

    protected class DatasourceForwardTransaction extends AbstractBulkForwardTransaction {
        /**
         * Maps each data object, by identity, to the row it was loaded from. Equal but distinct
         * objects therefore keep their own row ids, and markFailed can find a retry record by the
         * same object.
         */
        protected Map<HistoricalData, Integer> tableIds = new IdentityHashMap<>();
        /**
         * Number of bad points from the last completion or failure, reported through
         * badDataCount().
         */
        private int badDataCount = 0;
        /**
         * Used by markFailed to record the error message against this schema.
         */
        int schemaId;

        /**
         * The metric name is built from the store's logger name, and the attempt count comes from
         * the loaded row.
         */
        public DatasourceForwardTransaction(int schemaId, int attempts, long timestamp) {
            super(AbstractDatasourceStore.this.getLogger().getName() + ".DatasourceForwardTransaction",AbstractDatasourceStore.this.getStoreStatus().getForwardMetric(),timestamp);
            this.schemaId = schemaId;
            this.setCurrentAttemptCount(attempts);
        }

        public void addData(Integer id, HistoricalData value) {
            // Data from a row that has already been tried at least once is flagged as a retry
            // before it is added.
            RetryHistoricalData.setRetry(value, isRetry());
            super.addData(value);
            tableIds.put(value, id);
        }

        private boolean isRetry() {
            return getAttemptCount() > 0;
        }

        @Override
        public int badDataCount() {
            return badDataCount;
        }

        @Override
        public int markComplete() {
            // Takes every row id, together with the bad data and failure taken from this
            // transaction's retry records.
            Set<Integer> ids = new HashSet<>(tableIds.values());
            Pair<BasicDataTransaction, Exception> pair = RetryHistoricalData.onlyBadData(getData());
            // Bad data is stored again with one more attempt. For example, attempt 2 with a
            // threshold of 3 stores it with 3, so it is quarantined along with its message.
            return markComplete(ids, pair.getLeft(), getAttemptCount() + 1, pair.getRight());
        }

        private int markComplete(Set<Integer> ids, BasicDataTransaction badData, int attemptCount, Exception failureReason) {
            // Rows are deleted first and bad data is inserted afterwards as new rows. If that
            // insert fails, the error is logged and the original rows stay deleted.
            badDataCount = badData.getDataCount();
            AbstractDatasourceStore.this.markComplete(ids);
            if (!badData.isEmpty()) {
                try {
                    AbstractDatasourceStore.this.syncdStoreData(badData, attemptCount, failureReason == null ? null : failureReason.getMessage());
                } catch (Exception e) {
                    AbstractDatasourceStore.this.getLogger().error("Error storing bad data.", e);
                }
            }
            // The base class completion runs after the rows have been handled.
            return super.markComplete();
        }

        /**
         * Marks the rows of this transaction as failed and records the error message for the schema. Any retry
         * records that carry bad data have their rows completed and only that bad data is stored back into the
         * data store with the increased attempt count.
         */
        @Override
        public int markFailed(Exception err) {
            // Computed from the in-memory attempt count. The call below raises the attemptcount of
            // all rows in the table and stores the error message before any retry handling.
            int newAttemptCount = getAttemptCount() + 1;
            AbstractDatasourceStore.this.markFailed(new HashSet<>(tableIds.values()), schemaId, err == null ? null : err.getMessage());
            final Set<Integer> retryTableIds = new HashSet<>();
            final BasicDataTransaction retryTransaction = new BasicDataTransaction();
            // Starts from this transaction's data count, not zero. Each retry record that carries
            // bad data lowers it by that record's good count. Example: a count of 100 and one
            // retry of 10 points with 3 bad gives 100 - 7 = 93.
            class DataCountHolder {int value = getData().getDataCount();}
            final DataCountHolder badDataCount = new DataCountHolder();
            RetryHistoricalData.onlyRetryHistoricalData(getData())
                    .map(d -> (RetryHistoricalData) d)
                    .forEach(retry -> {
                        if (retry.usingBadData()) {
                            // This lookup works because addData stored the row id under this same
                            // object.
                            retryTableIds.add(tableIds.get(retry));
                            HistoricalData badData = retry.badData();
                            if (badData != null) {
                                int goodCount = ((HistoricalData) retry).getDataCount() - badData.getDataCount();
                                badDataCount.value = badDataCount.value - goodCount;
                                retryTransaction.addData(badData);
                            }
                        }
                    });
            // Stores the adjusted count so that badDataCount() reports it.
            this.badDataCount = badDataCount.value;
            // The helper runs only when a retry record carried bad data. It deletes those rows and
            // stores their bad data again with the raised attempt count and this error.
            if (!retryTableIds.isEmpty()) {
                markComplete(retryTableIds, retryTransaction, newAttemptCount, err);
            }
            return super.markFailed(err);
        }
    }
}
