/*
 * Stores periodic readings of Dropwizard metrics in a local SQLite file and answers history
 * queries against it. setup opens the database, or wipes and rebuilds it, and startup then creates
 * a one-thread executor and schedules a purge every ten minutes. Each record call files the metric
 * under a key built from its poll rate and retention, and each key gets one fixed-rate
 * MetricUpdate task that writes the whole group in a single batch. Reads, inserts and purges all
 * take accessLock, so database access is serialized. Calls must run setup, then startup, then
 * record; record refuses metrics while the executor is null.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.CloseableReentrantLock;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.sqlite.SQLiteDataSource;

/**
 * The Metric History manager is responsible for storing metric values and exposing a query interface
 * for retrieving values. Metric values are stored in a SQLite database that is self created and
 * maintained by the manager.
 * <p/>
 * It is the responsibility of the caller using the various <code>register()</code> methods to create
 * the Gauge or Counter as the manager only retains a reference.
 * <p/>
 * Care should be given to how often data is recorded and retained as the values are persisted
 * to disk and can hamper database performance if too frequent. The history manager will
 * purge metric data every ten minutes, deleting any values that fall outside of the retained
 * time period given.
 * <p/>
 * Data points are written to the database at each metric's poll rate (every minute by default).
 * That is, an internal executor is registered to run on a given interval and retrieves the current metric
 * value, persisting the value to the database.
 *
 */
public class MetricHistoryManagerImpl implements MetricHistoryManager {
    /**
     * Folder created under the gateway data directory; initDB may delete everything inside it when
     * the database is unusable.
     */
    private static final String DB_FOLDER_NAME = "metricsdb";
    private static final String DB_NAME = "metrics.idb";
    private static final String EXECUTOR_NAME = "MetricHistoryManager";
    /**
     * Task name for the purge job inside the EXECUTOR_NAME group; metric tasks in the same group
     * are named by their poll/retain key instead.
     */
    private static final String EXECUTOR_PURGE = "Purge";
    private static final int PURGE_SECS = 60;

    private static final String COL_ID = "METRIC_ID";
    private static final String COL_TIMESTAMP = "TIMESTAMP";
    private static final String COL_METRIC_NAME = "METRIC_NAME";
    private static final String COL_VALUE = "VALUE";

    private static final String CHECK_TABLE_EXISTS = "SELECT 1 FROM SYSTEM_METRICS LIMIT 1";

    /**
     * In SQLite an INTEGER PRIMARY KEY column aliases the rowid, so PREP_INSERT can omit METRIC_ID
     * and still get an id assigned.
     */
    private static final String CREATE_TABLE = String.format("CREATE TABLE SYSTEM_METRICS (%s INTEGER NOT NULL, %s BIGINT NOT NULL, %s TEXT NOT NULL, %s DOUBLE NOT NULL, PRIMARY KEY (%s))",
        new Object[]{COL_ID, COL_TIMESTAMP, COL_METRIC_NAME, COL_VALUE, COL_ID});

    /**
     * Indexes TIMESTAMP, the column that the purge delete compares and that every select sorts by.
     */
    private static final String CREATE_TIMESTAMP_IDX = "CREATE INDEX `TIMESTAMP_IDX` ON `SYSTEM_METRICS` (`TIMESTAMP`)";

    private static final String PREP_INSERT = String.format("INSERT INTO SYSTEM_METRICS (%s,%s,%s) VALUES (?,?,?)",
        new Object[]{COL_TIMESTAMP, COL_METRIC_NAME, COL_VALUE});
    private static final String PREP_PURGE_ALL = String.format("DELETE FROM SYSTEM_METRICS where %s=?", new Object[]{COL_METRIC_NAME});
    private static final String PREP_PURGE_TIMESTAMP = String.format("DELETE FROM SYSTEM_METRICS where %s=? AND %s<=?", new Object[]{COL_METRIC_NAME, COL_TIMESTAMP});
    /**
     * Sorts newest first so that WITH_LIMIT keeps the most recent rows; callers reverse the list
     * afterwards.
     */
    private static final String PREP_SELECT = String.format("SELECT %s,%s,%s FROM SYSTEM_METRICS where %s=? order by %s DESC",
        new Object[]{COL_ID, COL_TIMESTAMP, COL_VALUE, COL_METRIC_NAME, COL_TIMESTAMP});
    /**
     * Compares strictly greater than the given time and already sorts ascending, so
     * historyAfterDate returns rows without reversing them.
     */
    private static final String PREP_SELECT_AFTER_DATE = String.format("SELECT %s,%s,%s FROM SYSTEM_METRICS where %s=? AND %s>? order by %s ASC",
        new Object[]{COL_ID, COL_TIMESTAMP, COL_VALUE, COL_METRIC_NAME, COL_TIMESTAMP, COL_TIMESTAMP});

    /**
     * Appended to PREP_SELECT, which makes the row count parameter 2.
     */
    private static final String WITH_LIMIT = " limit ?";

    /** True if database is available, false otherwise. */
    private boolean dbRunning = false;
    private GatewayContext context;
    private LoggerEx logger;

    private SQLiteDataSource datasource = null;
    private ExecutionManager executor;

    /**
     * Maps a key such as "key_60000_60" to the metrics sampled together under that key. The
     * synchronized map covers single calls, and compound check-then-act steps also lock the map
     * explicitly. The copy-on-write lists let MetricUpdate iterate a group without holding that
     * lock.
     */
    private Map<String, List<MonitoredMetric>> monitoredMetrics =
        Collections.synchronizedMap(new HashMap<>());

    /**
     * A single lock shared by queries, batch inserts and purges, so at most one of them uses the
     * SQLite file at a time.
     */
    CloseableReentrantLock accessLock = new CloseableReentrantLock();

    /**
     * {@inheritDoc}
     */
    public void setup(GatewayContext gatewayContext) {
        // Any failure inside initDB is logged and swallowed, which leaves dbRunning false and
        // makes startup decline to schedule anything.
        this.context = gatewayContext;
        this.logger = new LoggerEx(LogManager.getLogger("MetricHistoryManager"));
        try {
            initDB();
        } catch (Exception e) {
            logger.error("Metrics database could not be initialized.", e);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void startup() {
        if (!dbRunning) {
            logger.error("Metrics database is not running, executor cannot be started");
            return;
        }

        // One worker thread, so all scheduled updates and purges on this executor run one after
        // another.
        executor = context.createExecutionManager(EXECUTOR_NAME, 1,
            TPC.newThreadFactory("gateway-performance-metric-history", "Monitoring"));

        // Schedule the metric data purge
        executor.registerAtFixedRate(EXECUTOR_NAME, EXECUTOR_PURGE, new MetricPurge(), 10, TimeUnit.MINUTES);
    }

    /**
     * {@inheritDoc}
     */
    public void shutdown() {
        // The executor exists only if startup found the database running.
        if (executor != null) {
            executor.shutdown();
        }
    }

    public void record(String metricId, Metric metric) {
        // The defaults of 60000 ms and 60 minutes keep about one point per minute. Because the
        // purge runs every ten minutes, rows can survive up to roughly 70 minutes.
        record(metricId, metric, 60000, 60);
    }

    /**
     * {@inheritDoc}
     */
    public void record(String name, Metric metric, int pollRateMillis, int retainMinutes) {
        // A null executor means startup did not run or the database failed, so the metric is
        // dropped with an error instead of being queued.
        if (executor == null) {
            logger.errorf("Metrics database is not available. Metric '%s' cannot be registered.", name);
            return;
        }

        // Metrics with equal poll rate and retention share one key; for example, 5000 ms and 30
        // minutes both map to "key_5000_30".
        String key = String.format("key_%d_%d", pollRateMillis, retainMinutes);
        // Holding the map lock makes the get, put and schedule sequence atomic, so two callers
        // with the same key cannot schedule two tasks.
        synchronized (monitoredMetrics) {
            List<MonitoredMetric> list = monitoredMetrics.get(key);
            boolean register = false;

            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                monitoredMetrics.put(key, list);
                register = true;
            }

            // No duplicate check: registering the same name twice adds a second entry, and that
            // value is then written twice per tick.
            list.add(new MonitoredMetric(name, metric, retainMinutes));

            if (register) {
                // Only the call that created the list schedules the task. Later metrics with the
                // same key join the existing schedule.
                executor.registerAtFixedRate(EXECUTOR_NAME, key, new MetricUpdate(key), pollRateMillis, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void stopRecording(String metricId) {
        synchronized (monitoredMetrics) {
            // Walks every group, because a name may have been recorded under more than one
            // poll/retain key.
            Iterator<Map.Entry<String, List<MonitoredMetric>>> evtItr = monitoredMetrics.entrySet().iterator();
            while (evtItr.hasNext()) {
                Map.Entry<String, List<MonitoredMetric>> e = evtItr.next();
                Iterator<MonitoredMetric> itr = e.getValue().iterator();
                MonitoredMetric toRemove = null;
                // Finds only the first matching entry in this group; any further duplicates stay.
                for (MonitoredMetric next; itr.hasNext();) {
                    next = itr.next();
                    if (next.getName().equals(metricId)) {
                        toRemove = next;
                        break;
                    }
                }
                if (toRemove != null) {
                    e.getValue().remove(toRemove);
                }
                // When a group is empty its task is unregistered and the map entry removed, and
                // the loop stops at the first such group.
                if (e.getValue().isEmpty()) {
                    executor.unRegister(EXECUTOR_NAME, e.getKey());
                    evtItr.remove();
                    break;
                }
            }
        }
        // Runs after the map lock is released and deletes every stored row for the name, whatever
        // its retention.
        purgeMetricAll(metricId);
    }

    /** {@inheritDoc} */
    @Override
    public void registerGauge(Gauge<Double> gauge, String gaugeName) {
        registerGauge(gauge, gaugeName, 60000, 60);
    }

    /** {@inheritDoc} */
    @Override
    public void registerGauge(Gauge<Double> gauge, String gaugePath, int pollRateMillis, int retainMinutes) {
        // Each register overload only forwards to record; MetricUpdate later decides by runtime
        // type how to read the value.
        record(gaugePath, gauge, pollRateMillis, retainMinutes);
    }

    /** {@inheritDoc} */
    public void registerCounter(Counter counter, String counterPath) {
        registerCounter(counter, counterPath, 60000, 60);
    }

    /** {@inheritDoc} */
    public void registerCounter(Counter counter, String counterPath, int pollRateMillis, int retainMinutes) {
        record(counterPath, counter, pollRateMillis, retainMinutes);
    }

    /** {@inheritDoc} */
    public void registerMeter(Meter meter, String meterPath) {
        registerMeter(meter, meterPath, 60000, 60);
    }

    /** {@inheritDoc} */
    public void registerMeter(Meter meter, String meterPath, int pollRateMillis, int retainMinutes) {
        record(meterPath, meter, pollRateMillis, retainMinutes);
    }

    /** {@inheritDoc} */
    @Override
    public void unregisterMetric(String metricPath) {
        // Before startup, or after a failed database start, this does nothing, and the metric
        // registry is also left unchanged.
        if (executor == null) {
            return;
        }
        // Also removes the metric from the gateway's shared registry, not just from history
        // recording.
        context.getMetricRegistry().remove(metricPath);
        stopRecording(metricPath);
    }

    /** {@inheritDoc} */
    @Override
    public List<Datapoint> historyAll(String metricName) throws SQLException {
        // Captured before the lock is taken, so the logged duration includes time spent waiting
        // for accessLock.
        long start = System.currentTimeMillis();
        List<Datapoint> datapoints = new ArrayList<>();

        try (CloseableReentrantLock l = accessLock.open()) {
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                // datasource is null if initDB failed before creating it, so this call throws in
                // that state.
                conn = datasource.getConnection();
                stmt = conn.prepareStatement(PREP_SELECT);
                stmt.setString(1, metricName);
                rs = stmt.executeQuery();

                while (rs.next()) {
                    datapoints.add(getDatapoint(rs));
                }
            } finally {
                // Result set, statement and connection are closed before the lock is released.
                DBUtilities.close(rs);
                DBUtilities.close(conn, stmt);
            }
        }

        // Return the values in chronological order.
        Collections.reverse(datapoints);
        logger.debugf("Query all history for metric '%s' took %s", metricName, FormatUtil.formatDurationSince(start));
        return datapoints;
    }

    /**
     * Keeps every density-th point of the full history, counting from the oldest. For 10 points
     * and density 3, indexes 0, 3, 6 and 9 are returned. density must be nonzero, because i % 0
     * throws ArithmeticException.
     */
    public List<Datapoint> historyInterpolated(String metricName, int density) throws SQLException {
        List<Datapoint> dp = historyAll(metricName);
        List<Datapoint> newDP = new ArrayList<>();
        for (int i = 0; i < dp.size(); i++ ) {
            if (i % density == 0) {
                newDP.add(dp.get(i));
            }
        }
        return newDP;
    }

    /** {@inheritDoc} */
    @Override
    public List<Datapoint> historyMostRecent(String metricName, int dataPoints) throws SQLException {
        long start = System.currentTimeMillis();
        List<Datapoint> datapoints = new ArrayList<>();

        try (CloseableReentrantLock l = accessLock.open()) {

            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                conn = datasource.getConnection();
                // The limit applies to the newest-first ordering. With rows at t1 to t5 and
                // dataPoints 2, the query yields t5 and t4, which the reverse turns into t4 and
                // t5.
                stmt = conn.prepareStatement(PREP_SELECT + WITH_LIMIT);
                stmt.setString(1, metricName);
                stmt.setInt(2, dataPoints);
                rs = stmt.executeQuery();

                while (rs.next()) {
                    datapoints.add(getDatapoint(rs));
                }
            } finally {
                DBUtilities.close(rs);
                DBUtilities.close(conn, stmt);
            }
        }

        // Return the values in chronological order.
        Collections.reverse(datapoints);
        logger.debugf("Query recent %d points for metric '%s' took %s", dataPoints, metricName,
            FormatUtil.formatDurationSince(start));
        return datapoints;
    }
    /** {@inheritDoc} */
    public List<Datapoint> historyAfterDate(String metricName, Date date) throws SQLException {

        List<Datapoint> datapoints = new ArrayList<>();

        try (CloseableReentrantLock l = accessLock.open()) {
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try {
                conn = datasource.getConnection();
                stmt = conn.prepareStatement(PREP_SELECT_AFTER_DATE);
                stmt.setString(1, metricName);
                // Timestamps are stored as epoch milliseconds, so the Date is compared through
                // getTime().
                stmt.setLong(2, date.getTime());
                rs = stmt.executeQuery();

                while (rs.next()) {
                    datapoints.add(getDatapoint(rs));
                }
            } finally {
                DBUtilities.close(rs);
                DBUtilities.close(conn, stmt);
            }
        }

        // Unlike the other queries, this one needs no reverse because the SQL already orders
        // ascending; it also logs no timing.
        return datapoints;
    }

    /** {@inheritDoc} */
    public boolean isRegistered(String metricName) {

        boolean found = false;
        // Searches every poll/retain group under the map lock, and the nested breaks stop at the
        // first name match.
        synchronized (monitoredMetrics) {
            Iterator<List<MonitoredMetric>> itr = monitoredMetrics.values().iterator();
            MonitoredMetric next;
            for (List<MonitoredMetric> metrics; itr.hasNext();) {
                metrics = itr.next();
                for (Iterator<MonitoredMetric> itr2 = metrics.iterator(); itr2.hasNext();) {
                    next = itr2.next();
                    if (next.getName().equals(metricName)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
        }
        return found;
    }

    private Datapoint getDatapoint(ResultSet rs) throws SQLException {
        // Column positions match the SELECT lists, which are ID, TIMESTAMP and VALUE in that
        // order.
        int id = rs.getInt(1);
        long timestamp = rs.getLong(2);
        double theValue = rs.getDouble(3);

        Datapoint dp = new Datapoint(id, new Date(timestamp), theValue);
        return dp;
    }

    private void initDB() throws Exception {
        // getSubDir resolves the metrics folder inside the gateway data directory.
        File dbDir = GatewayUtils.getSubDir(context.getSystemManager().getDataDir(), DB_FOLDER_NAME);
        datasource = new SQLiteDataSource();
        // The data source is pointed at the file before the availability check, so it is set
        // whether the file is reused or recreated.
        datasource.setUrl(getUrl(dbDir));

        boolean dbAvailable = dbAvailable(dbDir);
        // Remove any existing stuff in our dir
        if (!dbAvailable) {
            // Clearing first means a corrupt or incompatible file is replaced rather than reused.
            // If newDatabase throws, dbRunning stays false and setup logs the error.
            GatewayUtils.clearDirectoryDeep(dbDir);
            newDatabase(dbDir);
        }

        dbRunning = true;
    }

    /**
     * Determine if the database is already present in the default location and usable.
     * If it is not in a working state, it will be created.
     *
     * @param dbDir the database directory
     * @return true if the database is available, false otherwise
     */
    private boolean dbAvailable(File dbDir) {
        boolean dbAvailable = false;
        // A usable database requires the folder, the metrics.idb file and a successful probe query
        // on SYSTEM_METRICS.
        if (dbDir.exists()) {
            File idbFile = new File(dbDir, "metrics.idb");
            if (idbFile.exists()) {
                String url = getUrl(dbDir);
                Connection con = null;
                Statement stmt = null;
                ResultSet rs = null;
                try {
                    // Opens a direct DriverManager connection separate from the data source, and
                    // closes it in the finally block.
                    con = DriverManager.getConnection(url, new Properties());
                    dbAvailable = con != null;
                    if (dbAvailable) {
                        stmt = con.createStatement();
                        // The probe succeeds even on an empty table; it fails mainly when
                        // SYSTEM_METRICS is missing or the file is unreadable, which sends control
                        // to the catch.
                        rs = stmt.executeQuery(CHECK_TABLE_EXISTS);
                    }
                } catch (Exception e) {
                    dbAvailable = false;
                    logger.infof("Error when trying to connect to metrics database, a new one will be created. Error was: %s", e.getMessage());
                } finally {
                    DBUtilities.close(rs);
                    DBUtilities.close(con, stmt);
                }
            }
        }

        return dbAvailable;
    }

    private String getUrl(File dbDir) {
        // Builds a URL of the form jdbc:sqlite: followed by the directory path, the separator and
        // metrics.idb.
        String url = "jdbc:sqlite:" + dbDir.getPath() + File.separator + DB_NAME;
        return url;
    }

    private void newDatabase(File dbDir) throws SQLException {
        logger.info("Creating new metrics database");
        if (!dbDir.exists()) {
            // Covers the case where the folder did not exist, since dbAvailable returns false
            // without creating it.
            dbDir.mkdir();
        }

        Connection con = null;
        Statement stmt = null;
        try {
            con = DriverManager.getConnection(getUrl(dbDir), new Properties());
            stmt = con.createStatement();
            // Create the sequence table
            stmt.executeUpdate(String.format("CREATE TABLE %s (%s TEXT NOT NULL, %s INTEGER NOT NULL, %s TEXT, PRIMARY KEY (%s))", "SEQUENCES", "name", "val", "srctable", "name"));
            // Create the metric table
            stmt.executeUpdate(CREATE_TABLE);
            // Create the index
            stmt.executeUpdate(CREATE_TIMESTAMP_IDX);
            // Reached only if all three statements succeed; any SQLException skips it and
            // propagates after the finally block.
            dbRunning = true;
        } finally {
            // The warning is logged only when a connection and statement were obtained but the
            // statements failed.
            if (!dbRunning) {
                if (con != null && stmt != null) {
                    logger.warn("Unable to create new metrics database, system metrics cannot be recorded");
                }
            }
            DBUtilities.close(con, stmt);
        }
    }

    private void purgeMetricAll(String metricName) {
        long start = System.currentTimeMillis();
        logger.debugf("[purgeMetricAll] Staring for '%s'", metricName);
        // Takes the same lock as writers, so the delete cannot interleave with a batch insert for
        // the same metric.
        try (CloseableReentrantLock l = accessLock.open()) {

            Connection conn = null;
            PreparedStatement stmt = null;
            try {
                conn = datasource.getConnection();
                stmt = conn.prepareStatement(PREP_PURGE_ALL);
                stmt.setString(1, metricName);
                stmt.executeUpdate();
            } catch (SQLException e) {
                // Errors are rate-limited to one ERROR log per minute, with TRACE used otherwise,
                // and are not rethrown to stopRecording.
                LogUtil.logOncePerMinute(logger, Level.ERROR, Level.TRACE,
                    String.format("Could not purge all metrics for %s:%s", metricName, e.getMessage()));
            } finally {
                DBUtilities.close(conn, stmt);
            }
        }
        logger.debugf("[purgeMetricAll] Finished in %s", FormatUtil.formatDurationSince(start));
    }

    /**
     * Writes the current values of all metrics sharing one poll rate and retain time to the database.
     */
    private class MetricUpdate implements Runnable {

        /**
         * The poll/retain key this task was scheduled under. The task looks up its group on every
         * run, so metrics added later are picked up.
         */
        private final String key;

        public MetricUpdate(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            try {
                long start = System.currentTimeMillis();
                // Read without the map lock. An empty or removed group makes the run a no-op,
                // which covers the window before unRegister takes effect.
                List<MonitoredMetric> toCollect = monitoredMetrics.get(key);

                if (toCollect == null || toCollect.isEmpty()) {
                    return;
                }
                try (CloseableReentrantLock l = accessLock.open()) {
                    Connection conn = null;
                    PreparedStatement stmt = null;
                    try {
                        conn = datasource.getConnection();
                        stmt = conn.prepareStatement(PREP_INSERT);
                        // Auto-commit is turned off so the whole batch is committed once, as one
                        // transaction, after executeBatch.
                        conn.setAutoCommit(false);

                        int cnt = 0;
                        // Iterates the copy-on-write list, so concurrent record or stopRecording
                        // calls do not disturb this pass.
                        for (MonitoredMetric mm: toCollect) {
                            Metric metric = mm.getMetric();

                            Double value = null;
                            if (metric instanceof Gauge) {
                                // An unchecked cast: the gauge is assumed to yield a Double, and
                                // another numeric type would fail with ClassCastException.
                                Gauge<Double> gauge = (Gauge<Double>) metric;
                                value = gauge.getValue();
                            } else if (metric instanceof Counter) {
                                Counter counter = (Counter)metric;
                                value = (double)counter.getCount();
                            } else if (metric instanceof Meter) {
                                Meter meter = (Meter)metric;
                                // Meters are stored as their one-minute moving average rate, not
                                // their total count.
                                value = meter.getOneMinuteRate();
                            } else {
                                // Other metric types are not recorded
                                continue;
                            }
                            updateValue(stmt, mm.getName(), value);
                            cnt++;
                        }
                        // Nothing is executed or committed when no metric in the group had a
                        // recordable type.
                        if (cnt > 0) {
                            stmt.executeBatch();
                            conn.commit();
                        }
                        logger.debugf("[storeMetrics] Completed write of %d values in %s", cnt, FormatUtil.formatDurationSince(start));
                    } catch (SQLException e) {
                        // SQL failures are rate-limited in the log and the batch is dropped; that
                        // sample is not retried.
                        LogUtil.logOncePerMinute(logger, Level.ERROR, Level.TRACE,
                            String.format("Could not write metric value to database:%s", e.getMessage()));
                    } finally {
                        DBUtilities.close(conn, stmt);
                    }
                }
            } catch (Throwable t) {
                logger.error("Unhandled exception recording system performance metrics.", t);
            }
        }

        private void updateValue(PreparedStatement stmt, String metricName, Double value) throws SQLException {
            // Each row takes its own time from the clock at the moment the row is added to the
            // batch.
            stmt.setLong(1, new Date().getTime());
            stmt.setString(2, metricName);
            // value must be non-null. A null gauge value throws NullPointerException on unboxing,
            // which skips the SQLException handler and is logged by the outer catch, dropping the
            // whole batch.
            stmt.setDouble(3, value);
            stmt.addBatch();
            logger.tracef("Storing value for metric '%s'", metricName);
        }
    }

    /**
     * Periodically purges the metric data. The data is purged based off of the time retained parameter
     * associated with the metric. If no time retain parameter was supplied, default values are used.
     * Data is purged every ten minutes.
     */
    private class MetricPurge implements Runnable {
        @Override
        public void run() {
            try {
                long start = System.currentTimeMillis();
                List<MonitoredMetric> toPurge = null;
                Connection conn = null;
                PreparedStatement stmt = null;
                logger.debug("Starting metric data purge...");

                // Flattens every group into a snapshot under the map lock, then releases that lock
                // before the slower database work starts.
                synchronized (monitoredMetrics) {
                    toPurge = monitoredMetrics.values().stream().flatMap(Collection::stream)
                        .collect(Collectors.toList());
                }

                try (CloseableReentrantLock l = accessLock.open()) {

                    try {
                        conn = datasource.getConnection();
                        stmt = conn.prepareStatement(PREP_PURGE_TIMESTAMP);

                        for (MonitoredMetric metric: toPurge) {
                            purgeByRetainTime(metric, stmt);
                        }
                        // No commit call is made, so the deletes rely on the connection's default
                        // auto-commit mode.
                        stmt.executeBatch();
                    } catch (SQLException e) {
                        LogUtil.logOncePerMinute(logger, Level.ERROR, Level.TRACE,
                            String.format("Could not purge old metrics:%s", e.getMessage()));
                    } finally {
                        DBUtilities.close(conn, stmt);
                    }
                }
                logger.debugf("Metric data purge took %s", FormatUtil.formatDurationSince(start));
            } catch (Throwable t) {
                logger.error("Unhandled exception caught while purging system metrics.", t);
            }
        }

        private void purgeByRetainTime(MonitoredMetric metric, PreparedStatement stmt) throws SQLException {
            // The cutoff is now minus that metric's own retention. At 12:00 with 60 retained
            // minutes, rows at or before 11:00, in epoch milliseconds, are deleted.
            long retainCutoff = Instant.now().minus(metric.retainMinutes, ChronoUnit.MINUTES).toEpochMilli();
            stmt.setString(1, metric.name);
            stmt.setLong(2, retainCutoff);
            stmt.addBatch();
        }
    }

    /**
     * Container for a metric, it's name, and how long the value should be retained in the database. Retained
     * duration is in minutes.
     */
    protected static class MonitoredMetric {
        String name;
        Metric metric;
        int retainMinutes;

        public MonitoredMetric(String name, Metric metric, int retainMinutes) {
            this.name = name;
            this.metric = metric;
            this.retainMinutes = retainMinutes;
        }

        public String getName() {
            return name;
        }

        public Metric getMetric() {
            return metric;
        }
    }
}
