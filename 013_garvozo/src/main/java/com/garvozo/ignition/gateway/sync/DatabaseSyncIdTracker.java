package com.garvozo.ignition.gateway.sync;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.util.SQLiteUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

import org.jspecify.annotations.NonNull;

/**
 * Maintains the sync id in a database table. Can be used for syncables which want management of their last sync id done
 * by the context. Uses a "syncables" table to store the sync id for the context using a unique key.
 */
public class DatabaseSyncIdTracker implements SyncIdTracker {

    private final LoggerEx logger;
    private final DataSource datasource;
    private String key;
    /**
     * Becomes true only after the table, the index and this key's row all exist. A failure leaves
     * it false, so the next get or set retries initialization.
     */
    private boolean initialized = false;

    public DatabaseSyncIdTracker(@NonNull DataSource datasource, @NonNull String key) {
        this.datasource = Objects.requireNonNull(datasource);
        this.key = Objects.requireNonNull(key);
        logger = LoggerEx.newBuilder()
                .mdcContext("syncable", key)
                .build("sync.DatabaseSyncIdTracker");
    }

    /**
     * Initialize the table used for maintaining the sync id if needed.
     * @throws IllegalStateException Failure accessing the database and creating the table & entry.
     */
    private void initialize() {
        try (Connection conn = getConnection()) {
            if (!hasTable(conn)) {
                logger.debug("Syncable table not found. Will create.");

                SQLiteUtils.runPrepUpdateQuery(conn, Query.CREATE_TABLE_QUERY);
                SQLiteUtils.runPrepUpdateQuery(conn, Query.INDEX_TABLE_QUERY);
            }

            // A row with syncid 0 is inserted only when none exists for the key, so repeated
            // initialization does not add a second row.
            Object o = SQLiteUtils.runPrepScalarQuery(conn, Query.SELECT_SYNCID_QUERY, key);
            if (o == null) {
                SQLiteUtils.runPrepUpdateQuery(conn, Query.INSERT_SYNCID_QUERY, key, 0L);
            }

            // We should only set initialized if everything goes without a hitch. Otherwise it really means we are not initialized.
            initialized = true;
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Error initializing syncid tracker '%s'.", key), e);
        }
    }

    /**
     * Any SQLException from the probe query counts as "table missing", including errors with other
     * causes.
     */
    private boolean hasTable(Connection conn) {
        try {
            SQLiteUtils.runScalarQuery(conn, Query.CHECK_TABLE_QUERY);
        } catch (SQLException sqle) {
            // Error is the 'table or view does not exist' or 'relation "xyz" does not exist' case
            return false;
        }
        return true;
    }

    /**
     * Synchronized, so lazy initialization and the read cannot interleave with setLastSyncId or
     * updateKey.
     */
    public synchronized long getLastSyncId() {
        if (!initialized) {
            initialize();
        }

        try (Connection conn = getConnection()) {
            return TypeUtilities.toLong(SQLiteUtils.runPrepScalarQuery(conn, Query.SELECT_SYNCID_QUERY, key));
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Error retrieving syncid for '%s' tracker.", key), e);
        }
    }

    public synchronized void setLastSyncId(long value) {
        if (!initialized) {
            initialize();
        }

        try (Connection conn = getConnection()) {
            // The update matches on the current key. Initialization has already ensured a row
            // exists for that key.
            SQLiteUtils.runPrepUpdateQuery(conn, Query.UPDATE_SYNCID_QUERY, value, key);
        } catch (Exception e) {
            throw new IllegalStateException(String.format("Error updating syncid for '%s' tracker", key), e);
        }
    }

    private Connection getConnection() throws SQLException {
        return datasource.getConnection();
    }

    /**
     * Does not reset the initialized flag. If the table is missing, only the in-memory key
     * changes, and a later initialization inserts the row under newKey. On any exception the old
     * key is kept and the error is logged, not thrown.
     */
    public synchronized void updateKey(@NonNull String oldKey, @NonNull String newKey) {
        try (Connection conn = getConnection()) {
            if (hasTable(conn)) {
                SQLiteUtils.runPrepUpdateQuery(conn, Query.UPDATE_KEY_QUERY, newKey, oldKey);
            } else {
                logger.debugf("Syncables table doesn't exist. New entry will be inserted with '%s' key upon initialization.", newKey);
            }

            key = newKey;
        } catch (Exception e) {
            logger.errorf("Unable to update existing tracker key from '%s' to '%s'.", oldKey, newKey, e);
        }
    }

    private static final class Query {
        /**
         * LIMIT 1 keeps the probe to at most one row. Only whether it succeeds matters.
         */
        static final String CHECK_TABLE_QUERY = "SELECT 1 FROM syncables LIMIT 1";
        static final String CREATE_TABLE_QUERY = "CREATE TABLE syncables (id INTEGER PRIMARY KEY, key TEXT, syncid INTEGER DEFAULT 0)";
        static final String INDEX_TABLE_QUERY = "CREATE INDEX key_ndx ON syncables(key)";

        static final String SELECT_SYNCID_QUERY = "SELECT syncid FROM syncables WHERE key = ?";
        static final String UPDATE_SYNCID_QUERY = "UPDATE syncables SET syncid = ? WHERE key = ?";
        static final String INSERT_SYNCID_QUERY = "INSERT INTO syncables (key, syncid) VALUES (?,?)";

        static final String UPDATE_KEY_QUERY = "UPDATE syncables SET key = ? WHERE key = ?";
    }

}
