/*
 * Wraps one configured database connection: it turns the connection resource's settings into a
 * pooled javax.sql.DataSource, hands out wrapped connections that get per-connection setup, and
 * tracks a status that periodic validation keeps current. The constructor first registers metrics
 * and a health check, then, only if the datasource is enabled and has a driver, builds the
 * translator, the init command list and the pool. runTest rebuilds the pool whenever a problem is
 * recorded, runs the validation query and moves status through RECONNECTING to FAULTED or VALID,
 * and listeners hear of each change. The shared connections list is filled by
 * getConnectionInternal and emptied by notifyConnectionClosed. It drives active-connection counts,
 * active-query listing, statement cancellation and shutdown.
 */
package com.garvozo.ignition.gateway.datasource;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.datasource.ActiveQuery;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.datasource.DatasourceFailoverMode;
import com.garvozo.ignition.common.datasource.DatasourceMetrics;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.db.schema.Column;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.datasource.config.DatabaseConnectionResource;
import com.garvozo.ignition.gateway.datasource.config.JdbcDriverResource;
import com.garvozo.ignition.gateway.datasource.util.DatasourceUtils;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.schema.ColumnList;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.metrics.MultiTimerContext;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.Secret;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.system.SystemManager;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal representation for a datasource environment.
 *
 */
class DatasourceImpl implements Datasource {

	/**
	 * Connection property key that initializeDatasource looks for and, for MySQL, appends when it
	 * is absent.
	 */
	private static final String mySqlTimezoneProp = "serverTimezone";

	private final String name;
	private final String description;
	/**
	 * Starts as CONNECTING; the constructor replaces it with DISABLED or FAULTED on early exit,
	 * and after that runTest and initializeDatasource change it.
	 */
	private DatasourceStatus status = DatasourceStatus.CONNECTING;
	/**
	 * Last recorded failure; while it is non-null, runTest closes and rebuilds the pool before
	 * validating, and the health check reports it.
	 */
	private Throwable problem = null;
	/**
	 * The three loggers are assigned only when the datasource is enabled, so for a disabled one
	 * they stay null.
	 */
	private Logger log;
	private Logger logSelects;
	private Logger logUpdates;
	private final StatMetric stats;
	private final ExpensiveQueryTracker expensiveQueryTracker;
	private Timer timer;
	private Meter resultRowMeter;
	/**
	 * Built by initializeDatasource; stays null when disabled, when the driver is missing or when
	 * pool creation threw.
	 */
	private DataSource datasource;
	private final DatabaseConnectionResource resource;
	private final JdbcDriverResource driver;
	private final String driverDescription;
	private DBTranslatorDelegate translator;
	/**
	 * Set only by stick() under STICKY failover mode, cleared by unstick(), and read through
	 * stuck().
	 */
	private boolean stick = false;
	private final DatasourceManagerImpl parent;
	/**
	 * Wrappers handed out and not yet reported closed; code that iterates must hold the list's own
	 * lock, as getActiveQueries, shutdown and cancelStatement do.
	 */
	private final List<SRConnectionWrapper> connections = Collections
		.synchronizedList(new ArrayList<SRConnectionWrapper>());

	/**
	 * notifyListeners copies this list under its lock, so callbacks run without holding it.
	 */
	private final List<DatasourceListener> listeners = Collections
		.synchronizedList(new ArrayList<DatasourceListener>());

	/**
	 * Default of 10 seconds, kept for disabled or driverless datasources; otherwise the
	 * constructor sets the configured value with a 1000 ms floor.
	 */
	private long validationSleepTime = 10000L;
	/**
	 * True when there is neither an isolation level nor init commands, or after an init command
	 * failed; it then makes initializeConnection do nothing.
	 */
	private boolean skipInit = false;
	private String[] initializationCommands;

	DatasourceImpl(
		DatasourceManagerImpl parent,
		String name,
		boolean enabled,
		String description,
		DatabaseConnectionResource resource,
		DBTranslator translator,
		JdbcDriverResource driver,
		String driverDescription
	) {

		this.parent = parent;
		this.name = name;
		this.description = description;
		this.resource = resource;
		this.driver = driver;
		this.driverDescription = driverDescription;

		stats = new StatMetric();
		// The gauge reads throughput from stats on every sample, so it needs no later updates.
		Gauge<Double> throughputGauge = stats::getThroughput;

		IgnitionGateway context = parent.getContext();
		// An IllegalArgumentException at any registration skips every registration after it; timer
		// and resultRowMeter then stay unassigned if they come later in the block.
		try {
			context.getMetricHistoryManager().registerGauge(throughputGauge, DatasourceUtils.getMetricName(name, "throughput"));
			new MetricBuilder()
				.registry(context.getMetricRegistry())
				.name(DatasourceUtils.getMetricName(name, "throughput"))
				.units("queries/sec")
				.getOrAddGauge(throughputGauge);

			timer = new MetricBuilder()
				.registry(context.getMetricRegistry())
				.name(DatasourceUtils.getMetricName(name, "queries"))
				.getOrAddTimer();

			resultRowMeter = new MetricBuilder()
				.registry(context.getMetricRegistry())
				.name(DatasourceUtils.getMetricName(name, "rows"))
				.getOrAddMeter();


			// The ratio is computed on every read as tracked wrappers divided by the configured
			// pool maximum, e.g. 3 of 10 gives 0.3.
			new MetricBuilder()
				.registry(context.getMetricRegistry())
				.name(DatasourceUtils.getMetricName(name, "active-connections"))
				.description("Active Connections")
				.getOrAddRatioGauge(() -> (double) getActiveConnections(),		() -> (double) getMaxConnections());

			new MetricBuilder()
				.registry(context.getMetricRegistry())
				.name(DatasourceUtils.getMetricName(name, "expensive-queries"))
				.description("Expensive Queries")
				.units("queries")
				.getOrAddGauge( () -> getMetrics().getExpensiveQueries());

			new MetricBuilder()
				.registry(context.getMetricRegistry())
				.name(DatasourceUtils.getMetricName(name, "active-queries"))
				.description("Active Queries")
				.units("queries")
				.getOrAddGauge(this::getActiveQueries);

			// The health check reports unhealthy only while status is FAULTED.
			context.getHealthCheckRegistry().register(
				DatasourceUtils.getMetricName(name, "status"),
				new StatusHealthcheck()
			);

		} catch (IllegalArgumentException e) {
			// metric registration failures are ignored
		}

		// Created before the enabled check, so getMetrics and shutdown also work for disabled
		// datasources.
		expensiveQueryTracker = new ExpensiveQueryTracker(context);

		// A disabled datasource returns here before loggers, translator and pool are set up, so
		// getTranslator returns null for it.
		if (!enabled) {
			status = DatasourceStatus.DISABLED;
			return;
		} else {
			log = LoggerFactory.getLogger("gateway.Database");
			logSelects = LoggerFactory.getLogger("gateway.Database.Selects");
			logUpdates = LoggerFactory.getLogger("gateway.Database.Updates");
		}

		// With no driver, the datasource faults with a synthetic exception and no pool is built;
		// runTest later retries initialization because problem is set.
		if (driver == null) {
			status = DatasourceStatus.FAULTED;
			problem = new NullPointerException("Database connection '%s' JDBC driver missing.".formatted(name));
			return;
		}

		// Wrapped in a delegate so setTranslator can swap the dialect while callers keep the
		// reference they got from getTranslator.
		this.translator = new DBTranslatorDelegate(translator);

		// Level value 0 equals Connection.TRANSACTION_NONE; with no commands and that level,
		// per-connection setup is skipped entirely.
		initializationCommands = getInitializationCommands(resource.getConnectionResetParams());
		if (resource.getDefaultTransactionLevel().getValue() == 0 && initializationCommands.length == 0) {
			skipInit = true;
		}

		// Pool failures are recorded in problem and status rather than thrown out of the
		// constructor.
		initializeDatasource();

		// E.g. a configured 200 ms becomes 1000 ms, while 30000 ms stays 30000 ms.
		validationSleepTime = Math.max(resource.getValidationSleepTime(), 1000L);
	}

	/**
	 * Builds the pool properties from the resource, adjusts the URL and properties for MySQL and
	 * SQLite, and asks the gateway to create the DataSource; every failure is caught and turns
	 * into FAULTED.
	 */
	private void initializeDatasource() {

		try {
			IgnitionGateway context = parent.getContext();

			String connectionProps = resource.getConnectionProps();

			// MySQL: add the gateway's time zone unless one is already configured
			if (driver.getType() == DatabaseVendor.MYSQL) {
				// The check is a plain substring match, and null properties are left untouched;
				// e.g. "useSSL=false" with a default zone of UTC becomes
				// "useSSL=false;serverTimezone=UTC".
				if (connectionProps != null && !connectionProps.contains(mySqlTimezoneProp)) {
					StringBuilder propsSuffix = new StringBuilder(connectionProps);
					if (!connectionProps.endsWith(";")) {
						propsSuffix.append(";");
					}

					propsSuffix.append(mySqlTimezoneProp);
					propsSuffix.append("=");
					propsSuffix.append(TimeZone.getDefault().getID());
					connectionProps = propsSuffix.toString();
				}
			}

			String connecturl = resource.getConnectURL();
			if (driver.getType() == DatabaseVendor.SQLITE) { // special handling for sqlite
				// In-memory databases need no directory or path substitution.
				if (!connecturl.contains(":memory:")) {
					SystemManager system = context.getSystemManager();
					Map<String, String> replacementKeys = Map.of(
						"data", system.getDataDir().getAbsolutePath(),
						"local", system.getLocalDir().getAbsolutePath()
					);

					// ${data} and ${local} placeholders become the gateway's absolute data and
					// local directories, and backslashes are turned into forward slashes.
					connecturl = FilenameUtils.separatorsToUnix(StringSubstitutor.replace(connecturl, replacementKeys));

					// The file path is taken as the text after the last colon; e.g.
					// "jdbc:sqlite:/srv/data/db/a.db" gives parent "/srv/data/db", which is
					// created if missing, and a failed mkdirs is only logged.
					File dbDir = new File(StringUtils.substringAfterLast(connecturl, ":")).getParentFile();
					if (dbDir != null && !dbDir.exists()) {
						if (!dbDir.mkdirs()) {
							log.error("Unable to create '{}' dir for '{}' sqlite db.", dbDir, name);
						}
					}
				}
			}

			Properties props = new Properties();
			props.setProperty("driverClassName", driver.getClassname());
			props.setProperty("url", connecturl);

			String username = resource.getUsername();
			// A password is set only when a username is configured.
			if (username != null) {
				props.setProperty("username", username);

				SecretConfig secretConfig = resource.getPassword();
				if (secretConfig != null) {
					Secret<?> secret = Secret.create(parent.getContext(), secretConfig);
					// try-with-resources closes the plaintext once its text has been copied into
					// the properties.
					try (Plaintext plaintext = secret.getPlaintext()) {
						props.setProperty("password", plaintext.getAsString(StandardCharsets.UTF_8));
					}
				}
			}

			if (connectionProps != null) {
				props.setProperty("connectionProperties", connectionProps);
			}

			props.setProperty("initialSize", String.valueOf(resource.getPoolInitSize()));
			props.setProperty("maxTotal", String.valueOf(resource.getPoolMaxActive()));
			props.setProperty("maxIdle", String.valueOf(resource.getPoolMaxIdle()));
			props.setProperty("minIdle", String.valueOf(resource.getPoolMinIdle()));
			props.setProperty("maxWaitMillis", String.valueOf(resource.getPoolMaxWait()));

			props.setProperty("validationQuery", resource.getValidationQuery());
			props.setProperty("testOnBorrow", String.valueOf(resource.getTestOnBorrow()));
			props.setProperty("testOnReturn", String.valueOf(resource.getTestOnReturn()));
			props.setProperty("testWhileIdle", String.valueOf(resource.getTestWhileIdle()));
			props.setProperty("timeBetweenEvictionRunsMillis", String.valueOf(resource.getEvictionRate()));
			props.setProperty("numTestsPerEvictionRun", String.valueOf(resource.getEvictionTests()));
			props.setProperty("minEvictableIdleTimeMillis", String.valueOf(resource.getEvictionTime()));

			datasource = context.createDataSource(props);

		} catch (Throwable ex) {
			// Catching Throwable means even errors fault the datasource instead of escaping the
			// constructor or runTest.
			problem = ex;
			status = DatasourceStatus.FAULTED;
			log.error("Error creating javax.sql.DataSource for datasource '{}'.", name, ex);
		}
	}

	/**
	 * Splits the reset parameters on newlines and trims each entry, so "SET a\n SET b " gives
	 * ["SET a", "SET b"]; blank input gives an empty array, and blank middle lines stay as empty
	 * strings.
	 */
	private String[] getInitializationCommands(String connectionResetParams) {
		if (StringUtils.isNotBlank(connectionResetParams)) {
			String[] initCommands = connectionResetParams.split("\n");
			for (int i = 0; i < initCommands.length; i++) {
				initCommands[i] = initCommands[i].trim();
			}

			return initCommands;
		}

		return new String[0];
	}

	/**
	 * Called repeatedly; it runs the validation query on a freshly acquired connection and records
	 * VALID or FAULTED, rebuilding the pool first when a problem is pending.
	 */
	void runTest() {
		if (problem != null) { // then re-initialize; A way to recover from Faulted
			// Only a pool that implements AutoCloseable is closed, and close errors go to debug so
			// the rebuild still happens.
			if (datasource instanceof AutoCloseable closeable) {
				try {
					closeable.close();
				} catch (Exception e) {
					log.debug("Error closing previous javax.sql.DataSource for datasource '{}'.", name, e);
				}
			}
			initializeDatasource();
		}

		if (datasource == null) {
			// can't run a test on a datasource that never initialized
			return;
		}

		// It's important that we move into RECONNECTING on every failure in a row,
		// so recovery from connecting can be detected.
		if (!DatasourceStatus.VALID.equals(getStatus())) {
			setStatus(DatasourceStatus.RECONNECTING);
			setProblem(null);
		}

		// This local shadows the field; it is applied only after the try-with-resources has closed
		// the connection.
		Throwable problem = null;

		try(
			Connection con = getConnectionInternal();
			Statement stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(resource.getValidationQuery());
		) {
			if (!rs.next()) {
				// cheap exception: no stack trace is captured
				problem = new RuntimeException("Validation query failed to return any results.") {
					@Override
					public synchronized Throwable fillInStackTrace() {
						return this;
					}
				};
			}
		} catch (Exception e) {
			log.debug("Database connection validity test failed.", e);
			problem = e;
		}

		if (problem != null) {
			// Problem is set before status, so listeners notified by setStatus already see the new
			// problem.
			setProblem(problem);
			setStatus(DatasourceStatus.FAULTED);
		} else {
			setStatus(DatasourceStatus.VALID);
			setProblem(null);
		}
	}

	void stick() {
		if (resource.getFailoverMode() == DatasourceFailoverMode.STICKY) {
			stick = true;
		}
	}

	void unstick() {
		stick = false;
	}

	boolean stuck() {
		return stick;
	}

	@Override
	public SRConnection getConnection() throws SQLException {
		return parent.getConnectionImpl(this, null);
	}

	/**
	 * Forces autocommit on, wraps the connection and runs setup on it; if that fails, the raw
	 * connection is closed, any close error is attached as suppressed and the original exception
	 * is rethrown.
	 */
	SRConnection getConnectionInternal() throws SQLException {
		Connection con = datasource.getConnection();
		try {
			con.setAutoCommit(true);

			SRConnectionWrapper wrapper = new SRConnectionWrapper(con, this);

			initializeConnection(wrapper);

			// The wrapper is registered only after setup succeeded, so a failed acquisition never
			// shows up in the active count.
			connections.add(wrapper);
			return wrapper;
		} catch (SQLException | RuntimeException e) {
			try {
				con.close();
			} catch (SQLException closeEx) {
				e.addSuppressed(closeEx);
			}
			throw e;
		}
	}

	/**
	 * Applies the configured isolation level and then runs each init command in order on the new
	 * connection.
	 */
	private void initializeConnection(SRConnection conn) throws SQLException {
		if (skipInit) {
			return;
		}

		String[] init = initializationCommands;
        int iso = resource.getDefaultTransactionLevel().getValue();

        // Level 0 is TRANSACTION_NONE, so the isolation level is left as the driver default.
        if (iso != Connection.TRANSACTION_NONE) {
			conn.setTransactionIsolation(iso);
		}

		// The first failing command stops the rest and sets skipInit, so later connections skip
		// both commands and isolation; the exception is logged, not thrown, and the connection is
		// still handed out.
		if (init != null && init.length > 0) {
			try {
				for (String s : init) {
					conn.runUpdateQuery(s);
				}
			} catch (Exception e) {
				log.error(
					"Error running connection initialization command. " +
						"Initialization will not be attempted again until the connection settings are modified.",
					e
				);

				skipInit = true;
			}
		}
	}

	/**
	 * Removing the wrapper here is what lowers getActiveConnections.
	 */
	void notifyConnectionClosed(SRConnectionWrapper wrapper) {
		connections.remove(wrapper);
	}

	@Override
	public DBTranslator getTranslator() {
		return translator;
	}

	/**
	 * Swaps the target inside the delegate, so earlier getTranslator results follow the change.
	 */
	public void setTranslator(DBTranslator value) {
		translator.update(value);
	}

	@Override
	public boolean includeSchemaInTablename() {
		return resource.getIncludeSchemaInTableName();
	}

	@Override
	public DatasourceStatus getExtendedStatus() {
		return parent.getExtendedStatus(this);
	}

	public String getFailoverConnection() {
		return resource.getFailoverProfile();
	}

	public DatasourceFailoverMode getFailoverMode() {
		return resource.getFailoverMode();
	}

	@Override
	public Throwable getProblem() {
		return problem;
	}

	/**
	 * Returns the full stack trace as text, or an empty string when there is no problem.
	 */
	public String getProblemDescription() {
		if (problem == null) {
			return "";
		}

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		problem.printStackTrace(pw);
		return sw.toString();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public DatasourceStatus getStatus() {
		return status;
	}

	@Override
	public StatMetric getStatistics() {
		return stats;
	}

	public Timer getTimer() {
		return timer;
	}

	public MultiTimerContext beginQueryTimer() {
		// Each query is timed on both this datasource's timer and the manager's overall query
		// timer.
		return new MultiTimerContext(timer, parent.getQueryTimer());
	}

	public Meter getResultRowCounter() {
		return resultRowMeter;
	}

	@Override
	public DatasourceMetrics getMetrics() {
		// A new snapshot is built on every call, pairing the timer with the tracker's current
		// queries.
		return new DatasourceMetrics(
			timer,
			expensiveQueryTracker.getQueries()
		);
	}

	public ExpensiveQueryTracker getExpensiveQueryTracker() {
		return expensiveQueryTracker;
	}

	@Override
	public int getMaxConnections() {
		return resource.getPoolMaxActive();
	}

	@Override
	public int getActiveConnections() {
		// Counts wrappers handed out and not yet closed, not the pool's own idle or active counts.
		return connections.size();
	}

	@Override
	public List<ActiveQuery> getActiveQueries() {
		List<ActiveQuery> queries = new ArrayList<>();

		// Iterating a synchronized list requires holding its lock for the whole loop.
		synchronized (connections) {
			for (SRConnectionWrapper con : connections) {
				con.addQueries(queries);
			}
		}
		return queries;
	}

	@Override
	public DatabaseVendor getVendor() {
		// GENERIC stands in when no driver is configured.
		return driver == null ? DatabaseVendor.GENERIC : driver.getType();
	}

	void setStatus(DatasourceStatus status) {
		// Listeners get the manager's extended status, but the comparison is made against the old
		// raw status, so they are notified whenever the two differ.
		DatasourceStatus oldStatus = this.status;
		this.status = status;

		DatasourceStatus extendedStatus = getExtendedStatus();
		notifyListeners(oldStatus, extendedStatus);
	}

	void setProblem(Throwable problem) {
		this.problem = problem;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public JDBCDriver getDriver() {
		if (driver == null) {
			return null;
		} else {
			return new JdbcDriverRecord(
				resource.getDriver(),
				driverDescription,
				driver.getClassname(),
				driver.getType()
			);
		}
	}

	public String getValidationQuery() {
		return resource.getValidationQuery();
	}

	public DatabaseConnectionResource getConfig() {
		return resource;
	}

	public long getValidationSleepTime() {
		return validationSleepTime;
	}

	public void setValidationSleepTime(long validationSleepTime) {
		this.validationSleepTime = validationSleepTime;
	}

	public Logger getLog() {
		return log;
	}

	public Logger getLogSelects() {
		return logSelects;
	}

	public Logger getLogUpdates() {
		return logUpdates;
	}

	public long getSlowQueryLogThreshold() {
		// Negative thresholds are clamped to 0.
		return Math.max(0, resource.getSlowQueryLogThreshold());
	}

	/**
	 * Shuts down this datasource: removes its metrics and health check, cancels running statements and stops the
	 * expensive query tracker.
	 */
	public void shutdown() {
		// Removal relies on this prefix matching the names that DatasourceUtils.getMetricName
		// produced at registration.
		String metricPrefix = MetricRegistry.name("databases", "connection-" + name);
		IgnitionGateway context = parent.getContext();

		context.getMetricHistoryManager().unregisterMetric(MetricRegistry.name(metricPrefix, "throughput"));

		// Removes every registry metric whose name starts with the prefix, which covers
		// throughput, queries, rows and the gauges.
		context.getMetricRegistry().removeMatching(MetricFilter.startsWith(metricPrefix));

		context.getHealthCheckRegistry().unregister(MetricRegistry.name(metricPrefix, "status"));

		// Cancels every running statement on each tracked connection; the connections themselves
		// are not closed here.
		synchronized (connections) {
			for (SRConnectionWrapper conn : connections) {
				List<ActiveQuery> queries = new ArrayList<>();
				conn.addQueries(queries);

				for (ActiveQuery query : queries) {
					conn.cancelStatement(query.getStatementId());
				}
			}
		}

		expensiveQueryTracker.shutdown();
		// SHUTDOWN is set last, so listeners hear of it only after cleanup is done.
		setStatus(DatasourceStatus.SHUTDOWN);
	}

	@Override
	public void cancelStatement(UUID statementId) {
		// Stops at the first connection that reports it found and cancelled the statement.
		synchronized (connections) {
			for (SRConnectionWrapper conn : connections) {
				boolean found = conn.cancelStatement(statementId);
				if (found) {
					return;
				}
			}
		}
	}

	public void addListener(DatasourceListener listener) {
		listeners.add(listener);
		// A new listener immediately receives the current raw status.
		listener.onStatusChanged(status);
	}

	public void removeListener(DatasourceListener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners(DatasourceStatus oldStatus, DatasourceStatus newStatus) {
		// Same status means no notification; enum identity comparison is enough.
		if (oldStatus == newStatus) {
			return;
		}

		List<DatasourceListener> listenersCopy;
		synchronized (listeners) {
			listenersCopy = new ArrayList<>(listeners);
		}

		listenersCopy.forEach(listener -> listener.onStatusChanged(newStatus));
	}

	/**
	 * Immutable driver description returned by getDriver, combining the resource's driver name
	 * with the stored description, class name and vendor.
	 */
	private record JdbcDriverRecord(String name, String description, String classname, DatabaseVendor vendor)
		implements JDBCDriver {

		@Override
		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getClassname() {
			return classname;
		}

		@Override
		public DatabaseVendor getVendor() {
			return vendor;
		}

	}

	/**
	 * Reads status and problem at check time without locking.
	 */
	private class StatusHealthcheck extends HealthCheck {
		@Override
		protected HealthCheck.Result check() {
			if (DatasourceStatus.FAULTED.equals(status)) {
				return Result.builder()
					.unhealthy(problem)
					.withMessage(status.toString()).build();
			} else {
				return Result.healthy(status.toString());
			}
		}
	}

	/**
	 * Forwards every call to the current target, which update replaces in place.
	 */
	protected static class DBTranslatorDelegate implements DBTranslator {
		private DBTranslator internal;

		public DBTranslatorDelegate(DBTranslator internal) {
			this.internal = internal;
		}

		public void update(DBTranslator t) {
			internal = t;
		}

		@Override
		public String applyLimit(String query, Integer limit) {
			return internal.applyLimit(query, limit);
		}

		@Override
		public List<String> getAlterCommand(String tableName, ColumnList columns) {
			return internal.getAlterCommand(tableName, columns);
		}

		@Override
		public String getColumnQuoteChar() {
			return internal.getColumnQuoteChar();
		}

		@Override
		public List<String> getCreateCommand(String tableName, ColumnList columns) {
			return internal.getCreateCommand(tableName, columns);
		}

		@Override
		public String getCreateIndexCommand(String tableName, Column column) {
			return internal.getCreateIndexCommand(tableName, column);
		}

		@Override
		public String getCurrentTimeQuery() {
			return internal.getCurrentTimeQuery();
		}

		@Override
		public String getFetchKeyQuery(String tableName, String columnName) {
			return internal.getFetchKeyQuery(tableName, columnName);
		}

		@Override
		public boolean isSupportsRGK() {
			return internal.isSupportsRGK();
		}

		@Override
		public String getTableListFilter() {
			return internal.getTableListFilter();
		}

		@Override
		public boolean usesNativeBooleanType() {
			return internal.usesNativeBooleanType();
		}
	}
}
