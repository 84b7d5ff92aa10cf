package com.garvozo.ignition.gateway.storeforward.sinks;

import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.DatasourceListener;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.util.PersistentDataUtil;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.sinks.info.SinkStatus;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;

/**
 * Abstract class for database interactions using the Ignition gateway context.
 *
 * @param <T> The type param for the store data in the database. This class uses {@link PersistentData} for simplicity,
 *            but it is expected that any subclasses program towards a more specific implementation.
 */
@SuppressWarnings("FieldAccessNotGuarded")
public abstract class AbstractDatasourceSink<T extends PersistentData> extends AbstractSink<T> {


    /**
     * Holds null until onInitialize runs and again after onUninitialize; storeData treats null as
     * "datasource does not exist" and rejects the batch.
     */
    private final AtomicReference<Datasource> datasource = new AtomicReference<>();
    /**
     * Null when the sink was built with useDatasourceListener false; such a sink only leaves its
     * first state through calls from outside, never through datasource status changes.
     */
    private final @Nullable DatasourceConnectionListener datasourceListener;
    private boolean useJdbcBatching = true;
    /**
     * Reset to true on every uninitialize, so batching support is probed again on the first store
     * after the datasource comes back.
     */
    private boolean firstRun = true;
    protected final String datasourceName;
    protected QueryCache queryCache;

    private class DatasourceConnectionListener implements DatasourceListener {

        @Override
        public String datasourceName() {
            return datasourceName;
        }

        @Override
        public void onStatusChanged(DatasourceStatus newStatus) {
            // Locks on the sink rather than the listener, so status changes are serialized with
            // startup, shutdown and the other synchronized lifecycle methods.
            synchronized (AbstractDatasourceSink.this) {
                if (status.get() == SinkStatus.STOPPED) {
                    return; // nothing to do. Sink has been fully shutdown.
                }

                // Only VALID brings the sink up. RECONNECTING neither initializes an idle sink nor
                // tears down an accepting one.
                if (newStatus == DatasourceStatus.VALID && !isAccepting()) {
                    // A VALID status can occur after a GW restart, where this sink never got initialized.
                    // this initializes the sink so that it starts accepting data.
                    initialize();
                } else if (isAccepting()) {
                    Datasource datasource = getDatasource();
                    if (datasource == null || shouldTeardown(newStatus)) {
                        uninitialize();
                    }
                }
            }
        }

        /**
         * RECONNECTING and VALID keep the sink accepting; every other status uninitializes it.
         */
        private static boolean shouldTeardown(DatasourceStatus status) {
            return status != DatasourceStatus.RECONNECTING && status != DatasourceStatus.VALID;
        }
    }


    protected AbstractDatasourceSink(GatewayContext context, StorageKey storageKey, PersistentFlavor<T> flavor, int batchSize) {
        this(context, storageKey, flavor, batchSize, true);
    }

    protected AbstractDatasourceSink(
        GatewayContext context, StorageKey storageKey, PersistentFlavor<T> flavor, int batchSize,
        boolean useDatasourceListener
    ) {
        super(context, storageKey, flavor, batchSize);
        // The engine id of the storage key is used as the datasource name for lookups and listener
        // matching.
        datasourceName = storageKey.engineId();
        this.datasourceListener = useDatasourceListener ? new DatasourceConnectionListener() : null;
    }

    @Override
    protected synchronized void onStartup() {
        if (datasourceListener != null) {
            getContext().getDatasourceManager().addDatasourceListener(datasourceListener);
        }
    }

    @Override
    protected synchronized void onShutdown() {
        // Runs first so the metrics are removed before the listener is detached.
        super.onShutdown();
        if (datasourceListener != null) {
            getContext().getDatasourceManager().removeDatasourceListener(datasourceListener);
        }
    }

    @Override
    protected synchronized void onInitialize() throws Exception {
        // The lookup result is stored as returned; if no datasource has this name the sink still
        // becomes accepting with a null datasource, and stores fail until a status change tears it
        // down.
        datasource.set(getContext().getDatasourceManager().getDatasource(datasourceName));
    }

    @Override
    protected synchronized void onUninitialize() {
        firstRun = true;
        datasource.set(null);
    }

    /**
     * Stores the given collection of {@link PersistentData} to the sink's datasource. A null or empty list is
     * ignored.
     *
     * @throws DataStorageException if the datasource does not exist, the sink is not accepting data, or storing fails.
     */
    @Override
    public void storeData(List<T> data) throws DataStorageException {
        if (data == null || data.isEmpty()) {
            return; // no work to be done
        }

        // Read once so the null check and the store use the same instance even if the sink
        // uninitializes concurrently.
        Datasource datasource = getDatasource();
        if (datasource == null) {
            throw new DataStorageException("Datasource does not exist.");
        }
        if (!isAccepting()) {
            throw new DataStorageException("Datasource is not currently accepting data.");
        }

        storeToDatasource(datasource, data);
    }

    protected Datasource getDatasource() {
        return datasource.get();
    }

    protected boolean isDatasourceAvailable() {
        final Datasource datasource = getDatasource();
        return datasource != null && (datasource.getExtendedStatus() == DatasourceStatus.VALID);
    }

    /**
     * Hook for specific sink implementations to determine if the Datasource supports Jdbc batching.
     *
     * @return a boolean indicating whether JDBC-level batching will be used for storage.
     */
    protected boolean useBatching() {
        return useJdbcBatching;
    }

    /**
     * Returns the {@link QueryCache}, created on first use with the datasource's column quote character.
     *
     * @return the query cache for this sink.
     */
    protected QueryCache getQueryCache() {
        if (queryCache == null) {
            final Datasource datasource = getDatasource();
            // The cache is built only once. If it is first used while no datasource is set, it
            // keeps a null quote character after the datasource appears.
            queryCache = new QueryCache(datasource == null ? null : datasource.getTranslator().getColumnQuoteChar());
        }
        return queryCache;
    }

    /**
     * Stores the provided list of data elements to the datasource in a single transaction, passing them to
     * {@link #storeToConnection} in groups of the batch size if JDBC batching is supported, otherwise one at a time.
     * Any failure rolls back the whole transaction and is reported through {@link #onStorageFailure}.
     */
    protected void storeToDatasource(Datasource datasource, List<T> data) throws DataStorageException {
        SRConnection connection = null;
        try {
            connection = datasource.getConnection();

            // Runs before autocommit is turned off so the metadata probe is not part of the
            // transaction; it also sets useJdbcBatching, which the next line reads.
            if (firstRun) { // we have a datasource and connection, do first-run checks
                runFirstTimeChecks(connection);
            }
            connection.setAutoCommit(false);

            // A batch size of Integer.MAX_VALUE means no limit and puts all data in one group;
            // without batching each record is stored on its own.
            final int dataGroupSize = useJdbcBatching ? batchSize : 1;
            // Ceiling division done in long so size plus group size cannot overflow int when the
            // group size is Integer.MAX_VALUE. For example, 10 records in groups of 4 give 3
            // groups of 4, 4 and 2.
            final int totalBatches = (int) (((long) data.size() + dataGroupSize - 1) / dataGroupSize);

            for (int i = 0; i < totalBatches; i++) {
                int start = i * dataGroupSize;
                int end = Math.min(start + dataGroupSize, data.size());
                // The sublist is a view of the caller's list; that list must not be changed while
                // this loop runs.
                List<T> batch = data.subList(start, end);
                storeToConnection(connection, batch);

            }

            connection.commit();
            // The metric is marked only after a successful commit, counted by the data size rather
            // than the list length.
            markStoreMetric(PersistentDataUtil.size(data));
        } catch (Exception e) {
            try {
                // Rollback is skipped if the failure came before autocommit was turned off,
                // because there is nothing to undo yet.
                if (connection != null && !connection.getAutoCommit()) {
                    connection.rollback();
                }
                getLogger().debug("Transaction rolled back successfully.", e);
            } catch (Exception ex) {
                getLogger().error("Error rolling back transaction.", ex);
            }
            // Runs after the rollback so an override sees the transaction already undone. The
            // default throws, and the connection is still closed by finally.
            onStorageFailure(data, e);
        } finally {
            DBUtilities.close(connection);
        }
    }

    /**
     * Subclass hook to actually store records.
     */
    @SuppressWarnings("RedundantThrows")
    protected abstract void storeToConnection(SRConnection conn, List<T> data) throws Exception;

    /**
     * Invokes some settings discovery sequences for connection capability checks.
     */
    protected void runFirstTimeChecks(Connection conn) throws SQLException {
        try {
            DatabaseMetaData meta = conn.getMetaData();
            useJdbcBatching = meta.supportsBatchUpdates();
            // if we care about other database-level features, this is where to implement them.

            if (!useJdbcBatching) {
                getLogger().warnf(
                    "Database '%s' does not support batch updates. Will use slower update mechanism.", datasourceName
                );
            }
        } finally {
            // Set even when the metadata probe throws, so a failing probe is not repeated on every
            // store; batching then keeps its previous value.
            firstRun = false;
        }
    }

    /**
     * Routine that fires upon any storage failure. If overriding this class, if you do not throw an exception, it will
     * be assumed the data gracefully transferred to the sink.
     *
     * @throws DataStorageException should be thrown if the sink has encountered a critical failure storing the data,
     *                              and should move on to an error state.
     */
    protected void onStorageFailure(List<T> data, Exception e) throws DataStorageException {
        getLogger().debugf("Error storing '%s' data values to datasource '%s'.", data.size(), datasourceName, e);
        throw new DataStorageException(e);
    }
}
