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
import org.jspecify.annotations.Nullable;
import org.sqlite.SQLiteDataSource;

/**
 * Component responsible for recording key performance metrics.
 * <p>
 * Metrics can be recorded for Gauges, Meters and Counters. Each metric must have a name, a poll rate, and a data retention time.
 * <p>
 * The name of the metric is used in the database, and is used to retrieve metric data later.
 * <p>
 * The poll rate is how often the metric value is recorded.
 * <p>
 * Retention time is used to purge old metric values. A value of 0 means that metric values are purged on every purge run.
 * <p>
 * Note that Meters have an internal, time-based method for reporting the metric value.
 * So if a Meter is used, and the poll rate is set to something different, then the rate returned for the Meter might not match the measured rate for the poll time.
 * See Meter documentation for details.
 */
public class MetricHistoryManagerImpl implements MetricHistoryManager {
    /**
     * The SQLite file lives inside the DB_FOLDER_NAME directory under the gateway data dir; getUrl
     * joins the directory path and this name.
     */
    private static final String DB_FOLDER_NAME = "metricsdb";
    private static final String DB_NAME = "metrics.idb";

    private static final String EXECUTOR_NAME = "MetricHistoryManager";
    private static final String EXECUTOR_PURGE ="Purge";

    /**
     * Used as the default retainMinutes by every two-argument register method, so the default
     * retention is 60 minutes despite the name ending in SECS.
     */
    private static final int PURGE_SECS = 60;

    private static final String COL_ID = "METRIC_ID";
    private static final String COL_TIMESTAMP = "TIMESTAMP";
    private static final String COL_METRIC_NAME = "METRIC_NAME";
    private static final String COL_VALUE = "VALUE";

    /**
     * Any query against the table fails if SYSTEM_METRICS is missing, which dbAvailable treats as
     * an unusable database.
     */
    private static final String CHECK_TABLE_EXISTS = "SELECT 1 FROM SYSTEM_METRICS LIMIT 1";
    /**
     * METRIC_ID is an INTEGER PRIMARY KEY, so SQLite assigns it automatically; PREP_INSERT leaves
     * it out for that reason.
     */
    private static final String CREATE_TABLE = String.format(
            "CREATE TABLE SYSTEM_METRICS (%s INTEGER NOT NULL, %s BIGINT NOT NULL, %s TEXT NOT NULL, %s DOUBLE NOT NULL, PRIMARY KEY (%s))",
            COL_ID, COL_TIMESTAMP, COL_METRIC_NAME, COL_VALUE, COL_ID);
    /**
     * Lets the purge's TIMESTAMP<=? delete and the date-ordered selects avoid a full table scan.
     */
    private static final String CREATE_TIMESTAMP_IDX = "CREATE INDEX `TIMESTAMP_IDX` ON `SYSTEM_METRICS` (`TIMESTAMP`)";

    private static final String PREP_INSERT =  String.format("INSERT INTO SYSTEM_METRICS (%s,%s,%s) VALUES (?,?,?)", COL_TIMESTAMP, COL_METRIC_NAME, COL_VALUE);
    private static final String PREP_PURGE_ALL =  String.format("DELETE FROM SYSTEM_METRICS where %s=?", COL_METRIC_NAME);
    private static final String PREP_PURGE_TIMESTAMP =  String.format("DELETE FROM SYSTEM_METRICS where %s=? AND %s<=?", COL_METRIC_NAME, COL_TIMESTAMP);
    /**
     * Newest rows come first so that a LIMIT keeps the most recent points; callers reverse the
     * list to get ascending order.
     */
    private static final String PREP_SELECT = String.format("SELECT %s,%s,%s FROM SYSTEM_METRICS where %s=? order by %s DESC", COL_ID, COL_TIMESTAMP, COL_VALUE, COL_METRIC_NAME, COL_TIMESTAMP);
    /**
     * Already ascending, so historyAfterDate returns rows without reversing. The > comparison
     * excludes a row stamped exactly at the given date.
     */
    private static final String PREP_SELECT_AFTER_DATE = String.format("SELECT %s,%s,%s FROM SYSTEM_METRICS where %s=? AND %s>? order by %s ASC", COL_ID, COL_TIMESTAMP, COL_VALUE, COL_METRIC_NAME, COL_TIMESTAMP, COL_TIMESTAMP);
    private static final String WITH_LIMIT =" limit ?";

    /**
     * Set only by initDB or newDatabase. startup refuses to create the executor while this is
     * false, and record then refuses every metric because executor stays null.
     */
    private boolean dbRunning = false;


    private GatewayContext context;
    private LoggerEx logger;
    private SQLiteDataSource datasource = null;
    private ExecutionManager executor;
    /**
     * Maps a "key_<pollMillis>_<retainMinutes>" group key to its metrics. Compound updates
     * synchronize on the map itself, and the lists are copy-on-write so MetricUpdate can iterate
     * them without holding that lock.
     */
    private final Map<String, List<MonitoredMetric>> monitoredMetrics = Collections.synchronizedMap(new HashMap<>());

    /**
     * Serializes every database access (reads, inserts, purges, backup) on the single SQLite file.
     */
    CloseableReentrantLock accessLock = new CloseableReentrantLock();

    public void setup(GatewayContext context) {
        this.context = context;
        this.logger = new LoggerEx(LogManager.getLogger(MetricHistoryManager.class.getSimpleName()));
        // Failures are logged, not thrown; the manager then stays without a database and startup
        // declines to schedule any work.
        try {
            initDB();

        } catch (Exception ex) {
            logger.error("Metrics database could not be initialized.",ex);

        }
    }

    public void startup() {
        if (!dbRunning) {
            logger.error("Metrics database is not running, executor cannot be started");
            return;
        }

        // One thread, so the purge and all poll groups run one at a time.
        executor = context.createExecutionManager(EXECUTOR_NAME, 1, TPC.newThreadFactory("gateway-performance-metric-history", "Monitoring"));
        // The purge runs every 10 minutes whatever the retention, so data can outlive its
        // retention by up to that long.
        executor.registerAtFixedRate(EXECUTOR_NAME, EXECUTOR_PURGE, new MetricPurge(), 10, TimeUnit.MINUTES);

    }

    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Begin recording values for this metric.
     *
     * <p>The default poll rate of 1 minute, and default retention time of 60 minutes will be used.</p>
     *
     * @param name the name of the metric. The name should be a well-formed path of the form "server.jfr.boolmetric"
     * @param metric the metric. This should be one of Gauge, Meter, Counter
     * @see {@link #record(String, Metric, int, int)}
     */
    public void record(String name, Metric metric){
        record(name,metric,60000,PURGE_SECS);
    }

    /**
     * Begin recording values for this metric.
     *
     * @param name the name of the metric. The name should be a well-formed path of the form "server.jfr.boolmetric"
     * @param metric the metric. This should be one of Gauge, Meter, Counter
     * @param pollRateMillis the rate that values for this metric will be recorded
     * @param retainMinutes the minutes from now that recorded metric values will be retained in the database
     * @see {@link #record(String, Metric)}
     */
    public void record(String name, Metric metric, int pollRateMillis, int retainMinutes) {
        // startup must have run with a working database first; otherwise the metric is dropped,
        // not queued.
        if (executor == null) {
            logger.errorf("Metrics database is not available. Metric '{}' cannot be registered.", name);
            return;
        }

        // Example: a 60000 ms poll and 60-minute retention give "key_60000_60". All metrics
        // sharing that key share one scheduled task.
        String key = String.format("key_%d_%d",pollRateMillis,retainMinutes);

        // Metrics with the same retention and polling rate will be grouped together
        synchronized (monitoredMetrics) {
            boolean register = false;
            List<MonitoredMetric> list = monitoredMetrics.get(key);
            // Only the first metric with a given key schedules the task; later ones just join the
            // list. Registering the same name twice records it twice.
            if (list == null) {
                list = new CopyOnWriteArrayList<MonitoredMetric>();
                monitoredMetrics.put(key,list);
                register = true;
            }
            // Each metric stores its own retainMinutes, so the purge can apply a separate cutoff
            // per metric.
            list.add(new MonitoredMetric(name,metric,retainMinutes));

            if (register) {
                executor.registerAtFixedRate(EXECUTOR_NAME, key, new MetricUpdate(key), pollRateMillis, TimeUnit.MILLISECONDS);
            }
        }

    }

    /**
     * Stop recording an existing metric
     * Any metric data in history will be discarded
     *
     * @param metricId the name of the recorded metric
     */
    public void stopRecording(String metricId){

        // Only the first metric with this name in each group is removed.
        synchronized(monitoredMetrics) {
            // Find the metric, it may be in a group
            // and remove it from the metric list
            Iterator<Map.Entry<String,List<MonitoredMetric>>> evtItr = monitoredMetrics.entrySet().iterator();
             while(evtItr.hasNext()) {
                 Map.Entry<String,List<MonitoredMetric>> e = evtItr.next();

                 // Grab just the metric we're after
                 Iterator<MonitoredMetric> itr = e.getValue().iterator();
                 MonitoredMetric toRemove = null;
                 while(itr.hasNext()) {
                     MonitoredMetric next = itr.next();
                     if (next.getName().equals(metricId)) {
                         toRemove = next;
                         break;
                     }
                 }
                 if (toRemove != null) {
                     e.getValue().remove(toRemove);
                 }

                 // The break exits after the first emptied group is dropped, so later groups are
                 // not searched for the name.
                 if (e.getValue().isEmpty()) {
                     // If the group is now empty, clear it out
                     executor.unRegister(EXECUTOR_NAME, e.getKey());
                     evtItr.remove();
                     break;
                 }
             }
        }
        // Runs even if no registered metric had this name, deleting any stored rows for it.
        purgeMetricAll(metricId);
    }

    /**
     * Begin recording a guage.
     *
     * <p>The default poll rate of 1 minute, and default retention time of 60 minutes will be used.</p>
     *
     * @param gauge     A number that a user either wants a quick reference to, or that is cumbersome to calculate. This sample is of a Double value
     * @param gaugePath the metric path where the {@link Gauge} will live. This is how you access your gauge value again
     * @see {@link #registerGauge(Gauge, String, int, int)} (Gauge, String, int, int)}
     */
    @Override
    public void registerGauge(Gauge<Double> gauge, String gaugePath) {
        registerGauge(gauge, gaugePath, 60000, PURGE_SECS);
    }

    /**
     * Begin recording a gauge.
     *
     * @param gauge     A number that a user either wants a quick reference to, or that is cumbersome to calculate. This sample is of a Double value
     * @param gaugePath The metric path where the {@link Gauge} will live. This is how you access your gauge value again
     * @param pollRateMillis the rate that values for this metric will be recorded
     * @param retainMinutes the minutes from now that values will be retained in the database
     * @see {@link #registerGauge(Gauge, String)} (com.codahale.metrics.Gauge, String)} (com.codahale.metrics.Gauge, String)} (com.codahale.metrics.Gauge, String)}
     */
    public void registerGauge(Gauge<Double> gauge, String gaugePath, int pollRateMillis, int retainMinutes) {

        record(gaugePath, gauge,pollRateMillis,retainMinutes);
    }

    /**
     * Begin recording a counter.
     *
     * <p>Counters could be used for tracking things like total events managed by a module over the year, or watching a number increment ever higher</p>
     *
     * <p>The default poll rate of 1 minute, and default retention time of 60 minutes will be used.</p>
     *
     * @param counter     This is an ever-increasing number
     * @param counterPath The metric path where the {@link Counter} will live. This is how you access your counter again
     * @see {@link #registerCounter(Counter, String, int, int)} (Counter, String, int, int)}
     */
    public void registerCounter(Counter counter, String counterPath) {

        registerCounter(counter, counterPath, 60000, PURGE_SECS);
    }

    /**
     * Begin recording a counter.
     *
     * <p>Counters could be used for tracking things like total events managed by a module over the year, or watching a number increment ever higher</p>
     *
     * @param counter       This is an ever-increasing number
     * @param counterPath   The metric path where the {@link Counter} will live. This is how you access your counter again
     * @param pollRateMillis the rate that values will be recorded
     * @param retainMinutes  the minutes from now that values will be retained
     * @see {@link #registerCounter(Counter, String)} (Counter, String)} (com.codahale.metrics.Counter, String, int, int)}
     */
    public void registerCounter(Counter counter, String counterPath, int pollRateMillis, int retainMinutes) {

        record(counterPath,counter, pollRateMillis, retainMinutes);
    }

    /**
     * Begin recording a meter.
     *
     * <p>Meters could be used to read something like the number of I/O operations per minute over 5 minutes, and calculate the average over the period</p>
     *
     * <p>The default poll rate of 1 minute, and default retention time of 60 minutes will be used.</p>
     *
     * @param meter       Map this meter with the unit that it measures in
     * @param metricsPath The metric path where the {@link Meter} will live. This is how you access your meter again
     * @see {@link #registerMeter(Meter, String, int, int)} (Meter, String, int, int)}
     */
    public void registerMeter(Meter meter, String metricsPath) {

        registerMeter(meter, metricsPath, 60000, PURGE_SECS);
    }

    /**
     * Begin recording a meter.
     *
     * <p>Meters could be used to read something like the number of I/O operations per minute over 5 minutes, and calculate the average over the period</p>
     *
     * @param meter          Map this meter with the unit that it measures in
     * @param meterPath    The metric path where the {@link Meter} will live. This is how you access your meter again
     * @param pollRateMillis the rate that values will be recorded
     * @param retainMinutes  the minutes from now that values will be retained
     * @see {@link #registerMeter(Meter, String)} (Meter, String)} (com.codahale.metrics.meter, String, int)}
     */
    public void registerMeter(Meter meter, String meterPath, int pollRateMillis, int retainMinutes) {

        record(meterPath,meter, pollRateMillis, retainMinutes);
    }

    /**
     * Does nothing before startup has created the executor, so nothing is removed from the
     * registry in that case.
     */
    @Override
    public void unregisterMetric(String metricPath) {
        if (executor == null) {
            return;
        }
        // Removes the metric from the gateway's shared registry as well as stopping history.
        context.getMetricRegistry().remove(metricPath);
        stopRecording(metricPath);
    }



    /**
     * Method for retrieving all historical values.
     *
     * @param metricName the name used to record this metric, or the "metricPath" parameter used when registering a Gauge, Counter or Meter
     * @return a {@link List} of {@link Datapoint} values ordered by date ascending
     * @throws SQLException for any errors while reading the database
     */
    @Override
    public List<Datapoint> historyAll(String metricName) throws SQLException {
        long start = System.currentTimeMillis();
        List<Datapoint> datapoints = new ArrayList<Datapoint>();
        // The query runs under the lock; the reverse and logging after it do not need it.
        try (CloseableReentrantLock l = this.accessLock.open()) {

            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try {
                conn = datasource.getConnection();
                stmt = conn.prepareStatement(PREP_SELECT);
                stmt.setString(1, metricName);
                rs = stmt.executeQuery();
                while (rs.next()) {
                    datapoints.add(getDatapoint(rs));
                }
            } finally {
                DBUtilities.close(rs);
                DBUtilities.close(conn, stmt);
            }
        }

        // Values are initially selected in date descending, but are expected in ascending
        Collections.reverse(datapoints);
        logger.debugf("Query all history for metric '%s' took %s", metricName, FormatUtil.formatDurationSince(start));
        return datapoints;
    }

    /**
     * Method retrieving all historical data.
     *
     * <p>The returned list will have one in every <i>n</i> values from the history, where <i>n</i> is the density parameter passed</p>
     *
     * @param metricName the name used to record this metric, or the "metricPath" parameter used when registering a Gauge, Counter or Meter
     * @return a {@link List} of {@link Datapoint} values ordered by date ascending
     * @throws SQLException for any errors while reading the database
     */
    public List<Datapoint> historyInterpolated(String metricName, int density) throws SQLException {

        // Stride sampling over the ascending list. Example: 10 points with density 3 keep indexes
        // 0, 3, 6 and 9. A density of 0 throws ArithmeticException when there is at least one
        // point.
        List<Datapoint> dp = historyAll(metricName);
        List<Datapoint> newDP = new ArrayList<Datapoint>();

        for (int i=0;i<dp.size();i++) {
            if (i % density == 0) {
                newDP.add(dp.get(i));
            }
        }

        return newDP;
    }

    /**
     * Method for retrieving the most recent measured values.
     * <p>This method is preferred to using the historyAll method,
     * because historyAll will sort *all* values by recency, which
     * can be CPU intensive, and is unecessary if you only want the
     * most recent values.</p>
     *
     * @param metricName the name used to record this metric, or the "metricPath" parameter used when registering a Gauge, Counter or Meter
     * @param dataPoints the number of most recent values to return
     * @return a {@link List} of {@link Datapoint} values ordered by date ascending
     * @throws SQLException for any errors while reading the database
     */
    public List<Datapoint> historyMostRecent(String metricName, int dataPoints) throws SQLException {
        long start = System.currentTimeMillis();
        List<Datapoint> datapoints = new ArrayList<>();
        try (CloseableReentrantLock l = this.accessLock.open()) {

            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;

            try {
                conn = datasource.getConnection();
                // The limit is bound as the second parameter, after the metric name.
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

        // Values are initially selected in date descending, but are expected in ascending
        Collections.reverse(datapoints);
        logger.debugf("Query recent %d points for metric '%s' took %s", dataPoints, metricName, FormatUtil.formatDurationSince(start));
        return datapoints;
    }

    /**
     * Returns points stamped strictly after the date, in ascending order with no limit.
     */
    public List<Datapoint> historyAfterDate(String metricName, Date date) throws SQLException {
        List<Datapoint> datapoints = new ArrayList<Datapoint>();
        try (CloseableReentrantLock l = this.accessLock.open()) {
            Connection conn = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                conn = datasource.getConnection();
                stmt = conn.prepareStatement(PREP_SELECT_AFTER_DATE);
                stmt.setString(1, metricName);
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

        return datapoints;

    }

    public boolean isRegistered(String metricName) {
        boolean found = false;
        synchronized(monitoredMetrics) {
            Collection<List<MonitoredMetric>> groups = monitoredMetrics.values();
            for (List<MonitoredMetric> group:groups) {
                for (MonitoredMetric metric:group) {
                    if (metric.getName().equals(metricName)) {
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

    /**
     * Column order here must match the SELECT lists: id, timestamp, value.
     */
    private Datapoint getDatapoint (ResultSet rs) throws SQLException {
        int id = rs.getInt(1);
        long timestamp = rs.getLong(2);
        double theValue = rs.getDouble(3);
        Datapoint dp = new Datapoint(id, new Date(timestamp), theValue);
        return dp;
    }

    /*
     * Initialize the datasource
     */
    private void initDB() throws Exception {
        // Passes the literal folder name; it equals DB_FOLDER_NAME.
        File dbDir = GatewayUtils.getSubDir(context.getSystemManager().getDataDir(), "metricsdb");

        datasource = new SQLiteDataSource();

        // The URL is set before any check, so the datasource points at the file whether it is
        // reused or recreated below.
        datasource.setUrl(getUrl(dbDir));

        boolean dbAvailable = dbAvailable(dbDir);

        // Anything short of an openable file with the metrics table is wiped and rebuilt, which
        // discards stored history.
        if (!dbAvailable) {
            // The database is not available
            // Any existing directory is not suitable
            GatewayUtils.clearDirectoryDeep(dbDir);
            newDatabase(dbDir);
        }

        // Only reached when initDB threw nothing, either by reusing an existing database or after
        // newDatabase succeeded.
        dbRunning = true;
    }

    /*
     * Does a usable metrics db already exist?
     */
    private boolean dbAvailable(final File dbDir) {

        if (dbDir.exists()) {
            // Check for db file
             File idbFile = new File(dbDir,DB_NAME);
             // Checks for the file first, so an existing but empty directory is rebuilt without a
             // connection attempt.
             if (!idbFile.exists()) {
                 return false;
             }

            boolean dbAvailable = false;

            String url = getUrl(dbDir);
            Connection con = null;
            Statement stmt = null;
            ResultSet rs = null;
            try {
                con = DriverManager.getConnection(url, new Properties());
                dbAvailable = (con != null ? true : false);
                if (dbAvailable) {
                    // Check for the table
                    stmt = con.createStatement();
                    // Only the outcome matters: an exception marks the database unusable, and the
                    // result rows are ignored.
                    rs = stmt.executeQuery(CHECK_TABLE_EXISTS);
                }

            } catch (Exception e) {
                dbAvailable = false;
                logger.infof("Error when trying to connect to metrics database, a new one will be created. Error was: %s",
                        e.getMessage());
            } finally {
                DBUtilities.close(rs);
                DBUtilities.close(con, stmt);
            }

            return dbAvailable;
        }

        return false;
    }

    private String getUrl (final File dbDir) {
        String url = "jdbc:sqlite:" + dbDir.getPath() + File.separator + DB_NAME;
        return url;
    }

    /*
     * Create new db and set up table and index
     */
    private void newDatabase(final File dbDir) throws SQLException {
        logger.info("Creating new metrics database");
        if (!dbDir.exists()) {
            dbDir.mkdir();
        }
        Connection con = null;
        Statement stmt = null;
        try {
            con = DriverManager.getConnection(getUrl(dbDir), new Properties());
            stmt = con.createStatement();

            //We will need to supply an sequences table.
            String sequencesSQL = String.format("CREATE TABLE %s (%s TEXT NOT NULL, %s INTEGER NOT NULL, %s TEXT, PRIMARY KEY (%s))", "SEQUENCES", "name", "val", "srctable", "name");
            stmt.executeUpdate(sequencesSQL);

            // Create the table
            stmt.executeUpdate(CREATE_TABLE);

            // Create date index
            stmt.executeUpdate(CREATE_TIMESTAMP_IDX);

            // Set only after all three statements succeed; an exception skips this, and initDB's
            // caller logs it.
            dbRunning = true;
        } finally {
            if (!dbRunning && con != null && stmt != null) {
                logger.warn("Unable to create new metrics database, system metrics cannot be recorded");
            }
            DBUtilities.close(con, stmt);
        }

    }


    public @Nullable File cloneMetricsDb(String clonePath){
        if (!dbRunning || datasource == null)
        {
            logger.warn("Request to clone metrics db ignored - database not available");
            return null;
        }

        File clone = null;

        try (CloseableReentrantLock openLock = accessLock.open();
             Connection c = datasource.getConnection();
             Statement s = c.createStatement())
        {
            // Uses SQLite's "backup to" command and runs under accessLock, so no write can
            // interleave with the copy.
            s.executeUpdate("backup to '" + clonePath + "'");
            clone = new File(clonePath);
        }

        catch (Exception ex) {
            logger.error("Error executing metrics database clone.", ex);
        }

        // Null when the database is down or the backup failed.
        return clone;
    }

    private void purgeMetricAll(String metricName) {
        long start = System.currentTimeMillis();
        logger.debugf("[purgeMetricAll] Staring for '%s'", metricName);
        try (CloseableReentrantLock l = this.accessLock.open()) {
            Connection conn = null;
            PreparedStatement stmt = null;

            try {
                conn = datasource.getConnection();
                stmt = conn.prepareStatement(PREP_PURGE_ALL);
                stmt.setString(1, metricName);
                stmt.executeUpdate();

            } catch (SQLException ex) {
                // Logged at ERROR at most once per minute, with repeats at TRACE, so a failing
                // database cannot flood the log.
                LogUtil.logOncePerMinute(logger, Level.ERROR, Level.TRACE,
                        String.format("Could not purge all metrics for %s:%s",metricName,ex.getMessage()));
            } finally {
                DBUtilities.close(conn, stmt);
            }
        }
        logger.debugf("[purgeMetricAll] Finished in %s", FormatUtil.formatDurationSince(start));
    }

    /**
     * Run method that will execute on a poll interval for a metric
     */
    private class MetricUpdate implements Runnable{
        private final String key;

        public MetricUpdate (final String key) {
            this.key = key;
        }
        @Override
        public void run () {


            try {
                long start = System.currentTimeMillis();
                // Reads without the map lock; a group removed after scheduling yields null and the
                // run returns early.
                List<MonitoredMetric> toCollect = monitoredMetrics.get(key);
                if (toCollect == null || toCollect.isEmpty()) {
                    return;
                }

                // The whole batch for the group is written under one lock hold and committed as
                // one transaction.
                try (CloseableReentrantLock l = accessLock.open()) {

                    Connection conn = null;
                    PreparedStatement stmt = null;
                    try {
                        conn = datasource.getConnection();
                        stmt = conn.prepareStatement(PREP_INSERT);
                        // Autocommit is off, so the batch commits atomically; if an exception
                        // occurs, no commit is reached.
                        conn.setAutoCommit(false);
                        Double value = null;
                        int cnt = 0;

                        for (MonitoredMetric mm : toCollect) {
                            Metric metric = mm.getMetric();
                            // The unchecked cast assumes a Double-valued Gauge; another value type
                            // throws ClassCastException, and the outer Throwable catch logs it and
                            // abandons the whole group's write.
                            if (metric instanceof Gauge) {
                                value = ((Gauge<Double>) metric).getValue();
                            } else if (metric instanceof Counter) {
                                value = (double)((Counter) metric).getCount();
                            } else if (metric instanceof Meter) {
                                // Records the meter's own one-minute rate, not a rate over the
                                // poll interval.
                                value = ((Meter) metric).getOneMinuteRate();
                            } else {
                                // Unsupported metric types are skipped
                                continue;
                            }

                            updateValue(stmt, mm.getName(), value);
                            cnt++;
                        }

                        // Any values added to the statement can be written once
                        // If no values were written, there is no need to commit
                        if (cnt > 0) {
                            stmt.executeBatch();
                            conn.commit();
                        }

                        logger.debugf("[storeMetrics] Completed write of %d values in %s", cnt,
                                FormatUtil.formatDurationSince(start));
                    } catch (SQLException ex) {
                        LogUtil.logOncePerMinute(logger, Level.ERROR, Level.TRACE,
                                String.format("Could not write metric value to database:%s", ex.getMessage()));

                    } finally {
                        DBUtilities.close(conn, stmt);
                    }
                }
            } catch (Throwable t) {
                logger.error("Unhandled exception recording system performance metrics.", t);
            }
        }

        private void updateValue (final PreparedStatement stmt, String metricName, Double value) throws SQLException {
            // Each row is stamped with the time it is written, not the time the value was read.
            stmt.setLong(1, new Date().getTime());
            stmt.setString(2, metricName);
            stmt.setDouble(3, value);
            stmt.addBatch();
            logger.tracef("Storing value for metric '%s'", metricName);

        }
    }

    /**
     * Run method for purge job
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

                synchronized (monitoredMetrics) {
                    // Snapshots the metrics under the map lock, so registration changes during the
                    // database work do not affect this pass.
                    toPurge = monitoredMetrics.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
                }

                try (CloseableReentrantLock l = accessLock.open()) {
                    try {
                        conn = datasource.getConnection();
                        stmt = conn.prepareStatement(PREP_PURGE_TIMESTAMP);
                        for (MonitoredMetric metric : toPurge) {
                            purgeByRetainTime(metric, stmt);
                        }
                        // Runs every per-metric delete in one batch under autocommit. A retention
                        // of 0 puts the cutoff at now, so all of that metric's rows are deleted.
                        stmt.executeBatch();

                    } catch (SQLException ex) {
                        LogUtil.logOncePerMinute(logger, Level.ERROR, Level.TRACE,
                                String.format("Could not purge old metrics:%s", ex.getMessage()));
                    } finally {
                        DBUtilities.close(conn, stmt);
                    }
                }

                logger.debugf("Metric data purge took %s", FormatUtil.formatDurationSince(start));
            } catch (Throwable t) {
                logger.error("Unhandled exception caught while purging system metrics.", t);
            }
        }

        // Add statement to delete data past its retain time
        // A retain time of <= 0 means all data for the metric is purged
        private void purgeByRetainTime (MonitoredMetric metric, PreparedStatement stmt) throws SQLException {
            // Example: retainMinutes 60 at 12:00 gives a cutoff of 11:00; rows stamped at or
            // before it are deleted.
            long retainCutoff = Instant.now().minus(metric.retainMinutes, ChronoUnit.MINUTES).toEpochMilli();

            stmt.setString(1, metric.name);
            stmt.setLong(2, retainCutoff);
            stmt.addBatch();
        }
    }

    /**
     * Container class for metric information
     */
    protected static class MonitoredMetric {
        String name;
        Metric metric;
        int retainMinutes;

        public MonitoredMetric (final String name, final Metric metric, final int retainMinutes) {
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
