package com.garvozo.ignition.gateway.history.sf.sinks;

import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.functional.FragileConsumer;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.RetryHistoricalData;
import com.garvozo.ignition.gateway.history.sf.DefaultDataSinkInfo;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Base for sinks that write to a named datasource; it checks database capabilities once per
 * initialization and handles commit and rollback around each store.
 */
public abstract class AbstractDatasourceSink extends AbstractSink {

    private GatewayContext  context;
    private String          dsName;
    private QueryCache      qCache             = null;

    private boolean         useJdbcBatching    = true;
    private boolean         useJdbcGeneratedKeys = true;
    private boolean         firstRun           = true;

    /**
     * Starts as FAULTED, so the first VALID status seen is counted as a change without forcing a
     * reinitialization.
     */
    private DatasourceStatus lastDatasourceStatus = DatasourceStatus.FAULTED;

    /**
     * Base constructor
     */
    public AbstractDatasourceSink(GatewayContext context, String dataSource) {
        super(dataSource);
        this.context = context;
        this.dsName = dataSource;
    }

    public GatewayContext getContext() {
        return context;
    }

    /**
     * Set the datasource name. Use caution, this will reset the initialization
     * state of this sink. For just getting the initialization checks done, it 
     * uses the uninitialize() call, which should ensure proper behavior in any
     * associated classes.
     * @param dataSource
     */
    public void setDatasourceName(String dataSource) {
        this.dsName = dataSource;
        // The next store re-reads the capabilities of the new database.
        firstRun = true;

        // Set 'isInitialized' to false, in case it was already initialized
        uninitialize();
    }

    public String getDatasourceName() {
        return dsName;
    }

    protected Datasource getDatasource() {
        return context.getDatasourceManager().getDatasource(dsName);
    }

    /**
     * Whether this class is using batching mechanisms in the database.
     * @return true if the database supports batch updates.
     */
    protected boolean useBatching() {
        return useJdbcBatching;
    }

    /**
     * Whether this class is using generated keys mechanisms in the database.
     * @return true if the database supports key generation.
     */
    protected boolean useGeneratedKeys() {
        return useJdbcGeneratedKeys;
    }

    /**
     * Built once from the column quote character of the datasource present at first use; a missing
     * datasource gives a cache built with null.
     */
    protected QueryCache getQueryCache() {
        if (qCache == null) {
            Datasource ds = getDatasource();
            qCache = new QueryCache(ds == null ? null : ds.getTranslator().getColumnQuoteChar());
        }
        return qCache;
    }

    protected abstract String getDescriptionKey();

    @Override
    public List<DataSinkInformation> getInfo() {
        DefaultDataSinkInfo ret = new DefaultDataSinkInfo();
        ret.setDescriptionKey(getDescriptionKey());
        ret.setIsAvailable(isAccepting());
        ret.setIsStore(false);
        return Arrays.asList(new DataSinkInformation[] {
            ret
        });
    }

    @Override
    public boolean isAccepting() {
        // Any status change to something other than VALID sets up the first-time checks and
        // initialization to run again, so a datasource that comes back is probed afresh.
        if (super.isAccepting()) {
            Datasource ds = getDatasource();
            DatasourceStatus status = ds == null ? DatasourceStatus.FAULTED : ds.getExtendedStatus();

            // 
            // Status changed to something other than valid: reset so the first
            // time checks run again once the datasource is available.
            //
            if (status != lastDatasourceStatus && status != DatasourceStatus.VALID) {
                getLogger().debugf(
                        "Datasource '%s' state has changed to '%s', will reinitialize when available again.",
                        dsName, status);
                firstRun = true;
                uninitialize();
            }
            lastDatasourceStatus = status;
            return status == DatasourceStatus.VALID;
        } else {
            return false;
        }
    }

    /** 
     * This is the main way the store and forward manager pushes data into a sink. This 
     * abstract class implements this to do several boilerplate things including 
     * checking DB capabilities, and altering helper methods provide optimizations around 
     * retried data. Subclasses of this should implement the storeDataToDatasource(...) 
     * method of this class to do the actual insert into the database.
     */
    @Override
    public void storeData(HistoricalData data) throws Exception {
        // Null data is ignored without error.
        if (data != null) {
            Datasource ds = getDatasource();
            if (ds != null) {

                if (isAccepting()) {
                    storeToDatasource(ds, data);
                } else {
                    throw new Exception(
                            "Datasource is not currently accepting data (invalid status).");
                }
            } else {
                throw new Exception("Datasource does not exist.");
            }
        }
    }

    /**
     * Retried items are each stored and committed on their own; the rest go in together and are
     * committed once at the end. Any failure rolls back the uncommitted work and is thrown again,
     * and the connection is always closed.
     */
    protected void storeToDatasource(Datasource ds, HistoricalData data) throws Exception {
        SRConnection conn = null;
        try {
            conn = ds.getConnection();
            if (conn != null) {
                // Runs before auto-commit is turned off, on the same connection used for storing.
                if (firstRun) {
                    runFirstTimeChecks(conn);
                }
                conn.setAutoCommit(false);
                final SRConnection conn_f = conn;
                // A flavor this sink does not accept is thrown as an error, which leads into the
                // rollback path.
                if (data != null && acceptsData(data.getFlavor())) {
                    // Retried data is stored and committed one item at a time,
                    // before the remaining data.
                    RetryHistoricalData.onlyRetryHistoricalData(data)
                    .filter(d -> ((RetryHistoricalData) d).isRetry()).forEach(FragileConsumer.wrap(item -> {
                        storeDataToDatasource(conn_f, item);
                        conn_f.commit();
                    }));

                    Stream.concat(RetryHistoricalData.onlyRetryHistoricalData(data)
                            .filter(d -> !((RetryHistoricalData) d).isRetry()),
                            RetryHistoricalData.notRetryHistoricalData(data))
                            .forEach(FragileConsumer.wrap(item -> {
                                storeDataToDatasource(conn_f, item);
                            }));

                    // One commit for all non-retried items, so a failure in any of them rolls back
                    // the whole group.
                    conn_f.commit();
                } else {
                    throw new IllegalArgumentException(
                            "This data sink does not accept data of the given type.");
                }
            } else {
                throw new SQLException("Connection for datasource '" + ds.getName()
                        + "' not available.");
            }
        } catch (Exception e) {
            try {
                if (conn != null) {
                    conn.rollback();
                }
                getLogger().debug("Error storing tag data, transaction rolled back successfully.",
                        e);
            } catch (Exception rE) {
                getLogger().error("Error rolling back transaction.", rE);
            }
            throw e;
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Abstract method which subclasses need to implement. This method is
     * responsible for storing a single HistoricalData object. However, because
     * of the retry mechanics, this historical data object may be stored using a
     * batch methodology.
     * 
     * @param conn
     *            Connection that HistoricalData should be inserted with.
     * @param data
     *            Data to insert
     * @throws Exception
     */
    protected abstract void storeDataToDatasource(SRConnection conn, HistoricalData data)
            throws Exception;

    /**
     * Method that is called on the first storage request to the datasource.
     * This will ensure that stateful capabilities of the database are ready to
     * be used. Current only ensures that database supports batching updates and
     * generated keys.
     */
    protected void runFirstTimeChecks(SRConnection conn) throws Exception {
        // firstRun is cleared even if reading the metadata fails, so the checks are not attempted
        // again until reinitialization; the flags then keep their earlier values.
        try {
            DatabaseMetaData meta = conn.getMetaData();
            useJdbcBatching = meta.supportsBatchUpdates();
            useJdbcGeneratedKeys = meta.supportsGetGeneratedKeys();

            if (!useJdbcBatching) {
                getLogger().info(String.format(
                        "Database '%s' does not support batch updates. "
                                + "Will use slower update mechanism.", dsName));
            }
        } finally {
            firstRun = false;
        }
    }

}
