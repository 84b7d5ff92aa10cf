package com.garvozo.ignition.gateway.sync;

import static com.garvozo.ignition.common.TypeUtilities.toLong;
import static com.garvozo.ignition.gateway.util.SQLiteUtils.runPrepScalarQuery;
import static com.garvozo.ignition.gateway.util.SQLiteUtils.runPrepUpdateQuery;
import static com.garvozo.ignition.gateway.util.SQLiteUtils.runScalarQuery;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import fenmevik.dataset.SQuery;

/**
 * A {@link SyncIdTracker} implementation for storing a single {@link SyncIdTracker} value. It is up to the caller to
 * declare and initialize an appropriate data source that would be reserved for this use.
 * <br/><br/>
 * This implementation manages a table within the given datasource called "syncables" and keyed by "key" passed
 * to the constructor.
 */
public class DatabaseSyncIdTracker implements SyncIdTracker {
    private final GatewayContext context;
    private final LoggerEx logger;
    private final DataSource datasource;
    private final String key;
    /**
     * Table and row setup is deferred to the first get or set, which call initialize under this
     * object's lock.
     */
    private boolean initialized = false;

    /**
     * Constructor
     *
     * @param context    The gateway context
     * @param datasource The data source used to store tracker data.
     * @param key        The key uniquely identifying this tracker.
     */
    public DatabaseSyncIdTracker(@Nonnull GatewayContext context, @Nonnull DataSource datasource, @Nonnull String key) {
        this.context = Objects.requireNonNull(context);
        this.datasource = Objects.requireNonNull(datasource);
        this.key = Objects.requireNonNull(key);

        // The key goes into the logging context so messages from several trackers can be told
        // apart.
        logger = LoggerEx.newBuilder().mdcContext("syncable", key).build("sync.DatabaseSyncIdTracker");
    }

    /**
     * Initialize the syncable tracker. Creates table and default record if necessary.
     */
    private void initialize() {
        // Each step is idempotent, so if initialization fails partway the next call simply retries
        // it.
        try (Connection conn = getConnection()) {
            // The table and its index are created together, only when the probe query fails.
            if (!hasTable(conn)) {
                logger.debug("Syncable table not found. Will create.");

                runPrepUpdateQuery(conn, Query.CREATE_TABLE_QUERY);
                runPrepUpdateQuery(conn, Query.INDEX_TABLE_QUERY);
            }

            Object existingSyncId = runPrepScalarQuery(conn, Query.SELECT_SYNCID_QUERY, key);
            // The row for this key is inserted once, seeded from the legacy store; later calls
            // find it and skip this.
            if (existingSyncId == null) {
                runPrepUpdateQuery(conn, Query.INSERT_SYNCID_QUERY, key, getLegacySyncValue());
            }

            initialized = true;
        } catch (Exception e) {
            // Any failure leaves initialized false and is rethrown, so callers see the error and
            // the next call tries again.
            throw new IllegalStateException(String.format("Error initializing syncid tracker '%s'.", key), e);
        }
    }

    private boolean hasTable(Connection conn) {
        try {
            // Any SQL error, not only a missing table, is taken to mean the table must be created.
            runScalarQuery(conn, Query.CHECK_TABLE_QUERY);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Retrieve value from legacy sync id storage system in case there is a upgrade.
     *
     * @return The legacy sync id value.
     */
    private long getLegacySyncValue() {
        // Falls back to 0 when no legacy record exists or reading it fails.
        long legacyId = 0L;
        try (PersistenceSession session = context.getLocalPersistenceInterface().getSession()) {
            SyncIdRecord record = session.queryOne(new SQuery<>(SyncIdRecord.META).eq(SyncIdRecord.Key, key));
            if (record != null) {
                // Retrieve legacy value
                legacyId = record.getLong(SyncIdRecord.SyncId);

                // Delete legacy record
                record.deleteRecord();
            }

            session.commit();
        } catch (Exception e) {
            // Errors are logged and not rethrown, so initialization continues with 0.
            logger.error("Unable to retrieve legacy syncid record", e);
        }
        return legacyId;
    }

    @Override
    public synchronized long getLastSyncId() {
        if (!initialized) {
            initialize();
        }

        try (Connection conn = getConnection()) {
            return toLong(runPrepScalarQuery(conn, Query.SELECT_SYNCID_QUERY, key));
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Error retrieving syncid for '%s' tracker.", key), e);
        }
    }

    @Override
    public synchronized void setLastSyncId(long value) {
        if (!initialized) {
            initialize();
        }

        try (Connection conn = getConnection()) {
            // Updates only the existing row; initialize guarantees it exists, so no insert happens
            // here.
            runPrepUpdateQuery(conn, Query.UPDATE_SYNCID_QUERY, value, key);
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Error updating syncid for '%s' tracker", key), e);
        }
    }

    private Connection getConnection() throws SQLException {
        return datasource.getConnection();
    }

    private static final class Query {
        static final String CHECK_TABLE_QUERY = "SELECT 1 FROM syncables LIMIT 1";
        static final String CREATE_TABLE_QUERY = "CREATE TABLE syncables (id INTEGER PRIMARY KEY, key TEXT, syncid INTEGER DEFAULT 0)";
        static final String INDEX_TABLE_QUERY = "CREATE INDEX key_ndx ON syncables(key)";
        /**
         * Keys are not unique in the table; lookups rely on a single row per key.
         */
        static final String SELECT_SYNCID_QUERY = "SELECT syncid FROM syncables WHERE key = ?";
        static final String UPDATE_SYNCID_QUERY = "UPDATE syncables SET syncid = ? WHERE key = ?";
        static final String INSERT_SYNCID_QUERY = "INSERT INTO syncables (key, syncid) VALUES (?,?)";
    }
}
