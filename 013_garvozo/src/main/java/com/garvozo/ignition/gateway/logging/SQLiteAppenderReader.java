/*
 * Reads logging events, their key/value properties and exception trace lines from a SQLite
 * database laid out with logback's table names, and turns them into LogEvent results for filtered,
 * paged queries. initialize must run first, because it creates the data source that every other
 * call opens connections from. query runs up to four statements on one connection while holding
 * the shared read lock: an optional count, the page of events, then properties and trace lines for
 * that page's id range. Each create*Query helper returns SQL text paired with its parameters in
 * placeholder order, and buildPrepStatement binds them. The class also lists every known property
 * pair and copies the database to a file with SQLite's backup command.
 */
package com.garvozo.ignition.gateway.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.db.names.TableName;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.logging.LogEvent;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.common.logging.LogResults;
import com.garvozo.ignition.common.util.FileNamingHelper;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.logging.SQLiteAppender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteDataSource;

public class SQLiteAppenderReader {

	/**
	 * Instance logger named after the runtime class, so a subclass logs under its own name.
	 */
	Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Null until initialize runs; getConnection reads it directly, so no query or clone can run
	 * before then.
	 */
	SQLiteDataSource sqliteDS;
	/**
	 * Every reader below takes only the read lock, so queries and clones can overlap one another;
	 * a holder of the write lock would exclude them all.
	 */
	ReentrantReadWriteLock dbLock = new ReentrantReadWriteLock();

	public void initialize(String path) throws Exception {
		File f = new File(path);
		// Checking first keeps SQLite from quietly creating an empty database at a mistyped path.
		if (!f.exists()) {
			throw new FileNotFoundException(path);
		}

		sqliteDS = new SQLiteDataSource();
		sqliteDS.setUrl("jdbc:sqlite:" + path);
		configureDBLock();
	}

	protected void configureDBLock() {
		// A failure here is logged rather than thrown, so initialize still completes and the
		// reader works without the appender's lock.
		try {
			SQLiteAppender.getInstance().getLock();
			this.log.debug("Shared appender lock successfully located.");
		} catch (Exception e) {
			log.error("Error configuring log reader lock. Should not greatly affect gateway performance.", e);
		}
	}

	protected
	@SuppressWarnings("JavadocReference")
	Connection getConnection() throws Exception {
		return sqliteDS.getConnection();
	}

	@SuppressWarnings("JavadocReference")
	protected ResultSet execute(Statement s, String query) throws Exception {
		// The query text is passed in only for the trace message; the elapsed time is in
		// milliseconds.
		long start = System.currentTimeMillis();
		ResultSet r = s.executeQuery(query);
		if (log.isTraceEnabled()) {
			log.trace("Executed log query in {} ms: {}", System.currentTimeMillis() - start, query);
		}
		return r;
	}

	@SuppressWarnings("JavadocReference")
	protected ResultSet executePrepStatement(PreparedStatement s, String query) throws SQLException {
		// Same timing as execute, but measured with nanoTime and divided by 1,000,000 to report
		// milliseconds.
		long start = System.nanoTime();
		ResultSet r = s.executeQuery();
		if (log.isTraceEnabled()) {
			log.trace("Executed log query in {} ms: {}", (System.nanoTime() - start) / 1000000, query);
		}
		return r;
	}

	protected @SuppressWarnings("SuspiciousMethodCalls")
	PreparedStatement buildPrepStatement(Connection c, Pair<String, List<Object>> queryWithParams)
		throws IllegalArgumentException, SQLException {
		// Parameters are bound 1-based in list order, so each list must follow the order of the
		// '?' marks in the text.
		String query = queryWithParams.getKey();
		List<Object> params = queryWithParams.getValue();
		try {
			PreparedStatement prepStatement = c.prepareStatement(query);
			int paramNum = 1;

			// Only Long, Integer and String are accepted. For example, [5L, 100, "app"] binds
			// setLong(1), setInt(2), setString(3). Any other type throws IllegalArgumentException.
			for (Object param : params) {
				if (param instanceof Long) {
					prepStatement.setLong(paramNum, (Long) param);
					paramNum++;
				} else if (param instanceof Integer || param.getClass().equals(int.class)) {
					prepStatement.setInt(paramNum, (Integer) param);
					paramNum++;
				} else if (param instanceof String) {
					prepStatement.setString(paramNum, (String) param);
					paramNum++;
				} else {
					throw new IllegalArgumentException("Unknown parameter type provided when querying logs.");
				}
			}
			return prepStatement;

		} catch (SQLException sqlEx) {
			// The driver's error is wrapped so the caller sees one message about the query with
			// the cause attached.
			throw new SQLException("Unable to build a valid query with the parameters provided.", sqlEx);
		}
	}

	public LogResults query(LogQueryConfig filter) {

		// Events are looked up by event_id so that later property and trace rows can be attached
		// to the LogEvent already built.
		Map<Integer, LogEvent> eventMap = new HashMap<>();
		List<LogEvent> events = new ArrayList<>();
		// Stays 0 unless a count is requested on the first page.
		int estimate = 0;
		if (log.isDebugEnabled()) {
			log.debug("Read hold count: " + dbLock.getReadHoldCount() + ", Read lock count: " +
				dbLock.getReadLockCount());
		}
		dbLock.readLock().lock();

		// The read lock is taken before this try, so the finally releases it even when opening the
		// connection fails. Any exception is logged and whatever events were built so far are
		// still returned.
		try (Connection c = getConnection()) {

			Pair<String, List<Object>> queryWithParams = createCountQuery(filter);
			try (PreparedStatement countQuery = buildPrepStatement(c, queryWithParams)) {
				// The count statement is always prepared, but it runs only for the first page
				// (offset 0) when an estimate is asked for. Later pages report an estimate of 0.
				if (filter.getEstimateTotalSize() && filter.getOffset() == 0) {
					try (ResultSet rs = executePrepStatement(countQuery, queryWithParams.getKey())) {
						if (rs != null) {
							if (rs.next()) {
								estimate = rs.getInt(1);
							}
						}
					}
				}
			}

			// The smallest and largest event_id on this page bound the follow-up property and
			// exception queries. They stay -1 when the page is empty, and then those queries are
			// skipped.
			int minId = -1;
			int maxId = -1;
			queryWithParams = createEventQuery(filter);
			try (
				PreparedStatement eventQuery = buildPrepStatement(c, queryWithParams);
				ResultSet rs = executePrepStatement(eventQuery, queryWithParams.getKey())) {
				while (rs != null && rs.next()) {
					LogEvent evt = eventFromRS(rs);
					Integer evtId = rs.getInt("event_id");
					events.add(evt);
					eventMap.put(evtId, evt);
					if (minId < 0 || evtId < minId) {
						minId = evtId;
					}
					if (maxId < 0 || evtId > maxId) {
						maxId = evtId;
					}
				}
			}

			// The id range can include events outside this page. Rows for such ids miss eventMap
			// and are dropped, as are rows with a blank key.
			if (minId >= 0) {
				queryWithParams = createEventQueryTwo(filter, minId, maxId);
				try (PreparedStatement eventQueryTwo = buildPrepStatement(c, queryWithParams);
					 ResultSet rs = executePrepStatement(eventQueryTwo, queryWithParams.getKey())) {
					while (rs != null && rs.next()) {
						Integer evtId = rs.getInt("event_id");
						String key = rs.getString("mapped_key");
						String val = rs.getString("mapped_value");
						LogEvent e = eventMap.get(evtId);
						if (e != null && !StringUtils.isBlank(key)) {
							e.getProperties().put(key, val);
						}
					}
				}

				queryWithParams = createExceptionQuery(filter, minId, maxId);
				try (PreparedStatement exceptionQuery = buildPrepStatement(c, queryWithParams)) {
					// Trace lines are collected while consecutive rows share an event_id. A change
					// of id flushes the collected lines to the previous event. For example, rows
					// (5,a),(5,b),(7,c): at row 7, [a,b] goes to event 5, and the check after the
					// loop gives [c] to event 7.
					int curId = -1;
					List<String> curStack = new ArrayList<>();
					try (ResultSet rs = executePrepStatement(exceptionQuery, queryWithParams.getKey())) {
						while (rs != null && rs.next()) {
							Integer evtId = rs.getInt("event_id");
							String line = rs.getString("trace_line");
							if (curId != evtId && curId >= 0) {
								LogEvent e = eventMap.get(curId);
								if (e != null) {
									e.setException(curStack.toArray(new String[curStack.size()]));
								}
								curStack.clear();
							}
							curId = evtId;
							curStack.add(line);
						}
					}
					// Flushes the last event's lines, which no later id change would trigger.
					if (curId >= 0 && !curStack.isEmpty()) {
						LogEvent e = eventMap.get(curId);
						if (e != null) {
							e.setException(curStack.toArray(new String[curStack.size()]));
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Error executing query against logs database.", e);
		} finally {
			dbLock.readLock().unlock();
		}
		return new LogResults(events, estimate);
	}

	/**
	 * Cross-joins events with the property rows that match any filter, and the where clause ties
	 * them by p.event_id. The property parameters come first, because the subquery sits in FROM
	 * ahead of WHERE.
	 */
	private Pair<String, List<Object>> createCountQuery(LogQueryConfig filter) {
		StringBuilder queryBuilder = new StringBuilder();
		List<Object> params = new ArrayList<>();

		queryBuilder.append("SELECT count(le.event_id) ");
		queryBuilder.append("FROM ");
		queryBuilder.append(TableName.LOGGING_EVENT);
		queryBuilder.append(" le");

		if (!filter.getPropertyFilters().isEmpty()) {
			queryBuilder.append(", (SELECT * FROM ").append(TableName.LOGGING_EVENT_PROPERTY).append(" WHERE ");
			for (LogQueryConfig.PropertyFilter propertyFilter : filter.getPropertyFilters()) {
				queryBuilder.append("(mapped_key=?");
				params.add(propertyFilter.getKey());

				// A value of "*" matches any value for the key. For example, filters (a,*),(b,x)
				// give "(mapped_key=?) OR (mapped_key=? AND (mapped_value=?))" with params [a, b,
				// x].
				if (propertyFilter.getValue().equals("*")) {
					queryBuilder.append(")");
				} else {
					queryBuilder.append(" AND (mapped_value=?))");
					params.add(propertyFilter.getValue());
				}

				if (filter.getPropertyFilters().indexOf(propertyFilter) < filter.getPropertyFilters().size() - 1) {
					queryBuilder.append(" OR ");
				}
			}
			queryBuilder.append(") AS p");
		}

		Pair<String, List<Object>> where = whereClauseForFilter(filter, true);
		queryBuilder.append(where.getKey());
		params.addAll(where.getValue());

		if (log.isDebugEnabled()) {
			log.debug("Count query: " + queryBuilder);
		}

		return new ImmutablePair<>(queryBuilder.toString(), params);
	}

	/**
	 * Uses the same FROM and WHERE as the count query, then sorts newest first and applies the
	 * page limit. The limit parameters are appended last, matching their place in the text.
	 */
	private Pair<String, List<Object>> createEventQuery(LogQueryConfig filter) {
		StringBuilder queryBuilder = new StringBuilder();
		List<Object> params = new ArrayList<>();


		queryBuilder.append("SELECT le.* FROM ");
		queryBuilder.append(TableName.LOGGING_EVENT);
		queryBuilder.append(" le");

		if (!filter.getPropertyFilters().isEmpty()) {
			queryBuilder.append(", (SELECT * FROM ").append(TableName.LOGGING_EVENT_PROPERTY).append(" WHERE ");
			for (LogQueryConfig.PropertyFilter propertyFilter : filter.getPropertyFilters()) {
				queryBuilder.append("(mapped_key=?");
				params.add(propertyFilter.getKey());

				if (propertyFilter.getValue().equals("*")) {
					queryBuilder.append(")");
				} else {
					queryBuilder.append(" AND (mapped_value=?))");
					params.add(propertyFilter.getValue());
				}

				if (filter.getPropertyFilters().indexOf(propertyFilter) < filter.getPropertyFilters().size() - 1) {
					queryBuilder.append(" OR ");
				}
			}
			queryBuilder.append(") AS p");
		}

		Pair<String, List<Object>> wherePair = whereClauseForFilter(filter, true);
		queryBuilder.append(wherePair.getKey());
		params.addAll(wherePair.getValue());

		queryBuilder.append(" ORDER BY le.timestmp DESC ");

		Pair<String, List<Object>> limitPair = limitClauseForFilter(filter);
		queryBuilder.append(limitPair.getKey());
		params.addAll(limitPair.getValue());

		if (log.isDebugEnabled()) {
			log.debug("Event query one: " + queryBuilder);
		}

		return new ImmutablePair<>(queryBuilder.toString(), params);
	}

	/**
	 * Fetches property rows whose event lies in [minId, maxId] and passes the page's where clause.
	 * When property filters exist, the where clause's p.event_id = le.event_id refers to the outer
	 * property row p. Parameter order follows the text: where params, minId, maxId, then property
	 * params.
	 */
	private Pair<String, List<Object>> createEventQueryTwo(LogQueryConfig filter, int minId, int maxId) {
		StringBuilder queryBuilder = new StringBuilder();
		Pair<String, List<Object>> wherePair = whereClauseForFilter(filter, true);
		String whereClause = wherePair.getKey();
		List<Object> params = wherePair.getValue();

		queryBuilder.append(
			"SELECT p.event_id AS event_id, p.mapped_key AS mapped_key, p.mapped_value AS mapped_value FROM ");
		queryBuilder.append(TableName.LOGGING_EVENT_PROPERTY);
		queryBuilder.append(" p WHERE p.event_id in (SELECT le.event_id FROM ");
		queryBuilder.append(TableName.LOGGING_EVENT);
		queryBuilder.append(" le ");

		if (StringUtils.isBlank(whereClause)) {
			whereClause = " WHERE ";
		} else {
			whereClause += " AND ";
		}

		whereClause += "(le.event_id >= ? and le.event_id <= ?)";
		params.add(minId);
		params.add(maxId);

		queryBuilder.append(whereClause).append(")");

		// Also narrows the returned rows to the filtered keys/values, so matching events carry
		// only the filtered properties.
		if (!filter.getPropertyFilters().isEmpty()) {
			queryBuilder.append(" AND (");

			for (LogQueryConfig.PropertyFilter propertyFilter : filter.getPropertyFilters()) {
				queryBuilder.append("(mapped_key = ?");
				params.add(propertyFilter.getKey());

				if (propertyFilter.getValue().equals("*")) {
					queryBuilder.append(")");
				} else {
					queryBuilder.append(" AND (mapped_value = ?))");
					params.add(propertyFilter.getValue());
				}

				if (filter.getPropertyFilters().indexOf(propertyFilter) < filter.getPropertyFilters().size() - 1) {
					queryBuilder.append(" OR ");
				} else {
					queryBuilder.append(")");
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Event query two: " + queryBuilder);
		}

		return new ImmutablePair<>(queryBuilder.toString(), params);
	}

	/**
	 * The equality clause is left out, since no property alias p is in scope around le here.
	 * Property matching is done instead with an IN subquery on the property table.
	 */
	private Pair<String, List<Object>> createExceptionQuery(LogQueryConfig filter, int minId, int maxId) {
		StringBuilder queryBuilder = new StringBuilder();
		Pair<String, List<Object>> wherePair = whereClauseForFilter(filter, false);
		String whereClause = wherePair.getKey();
		List<Object> params = wherePair.getValue();

		queryBuilder.append("SELECT e.event_id AS event_id, e.i AS i, e.trace_line AS trace_line FROM ");
		queryBuilder.append(TableName.LOGGING_EVENT_EXCEPTION);
		queryBuilder.append(" e WHERE e.event_id IN (SELECT le.event_id FROM ");
		queryBuilder.append(TableName.LOGGING_EVENT);
		queryBuilder.append(" le ");

		if (!filter.getPropertyFilters().isEmpty()) {
			// The property placeholders come before the where clause ones in the SQL text
			List<Object> propertyParams = new ArrayList<>();
			queryBuilder.append("WHERE le.event_id IN (SELECT p.event_id FROM ");
			queryBuilder.append(TableName.LOGGING_EVENT_PROPERTY);
			queryBuilder.append(" p WHERE ");

			for (LogQueryConfig.PropertyFilter propertyFilter : filter.getPropertyFilters()) {
				queryBuilder.append("(mapped_key = ?");
				propertyParams.add(propertyFilter.getKey());

				if (propertyFilter.getValue().equals("*")) {
					queryBuilder.append(")");
				} else {
					queryBuilder.append(" AND (mapped_value = ?))");
					propertyParams.add(propertyFilter.getValue());
				}

				if (filter.getPropertyFilters().indexOf(propertyFilter) < filter.getPropertyFilters().size() - 1) {
					queryBuilder.append(" OR ");
				}
			}
			queryBuilder.append(") AND ");
			// Inserting at index 0 puts the property values ahead of the where-clause values, in
			// the same order as their placeholders.
			params.addAll(0, propertyParams);
		} else {
			queryBuilder.append("WHERE");
		}

		// Strips the leading keyword so the conditions can follow the "WHERE" or ") AND " already
		// written. For example, " WHERE le.level_int >= ?" becomes "  le.level_int >= ?" plus the
		// id range.
		whereClause = whereClause.replace("WHERE", "");
		whereClause += " AND (le.event_id >= ? AND le.event_id <= ?)";
		params.add(minId);
		params.add(maxId);

		queryBuilder.append(whereClause).append(")");

		if (log.isDebugEnabled()) {
			log.debug("Exception Query: " + queryBuilder);
		}

		return new ImmutablePair<>(queryBuilder.toString(), params);
	}

	/**
	 * Returns null only when all four parts are blank; otherwise each blank part becomes
	 * "unknown". For example, ("Foo.java", "Foo", "", "10") gives "Foo#unknown() (Foo.java:10)".
	 */
	protected String generateSourceLocation(String fileName, String className, String method, String line) {
		if (StringUtils.isBlank(fileName) &&
			StringUtils.isBlank(className) &&
			StringUtils.isBlank(method) &&
			StringUtils.isBlank(line)
		) {
			return null;
		}

		return String.format(
			"%s#%s() (%s:%s)",
			StringUtils.defaultIfBlank(className, "unknown"),
			StringUtils.defaultIfBlank(method, "unknown"),
			StringUtils.defaultIfBlank(fileName, "unknown"),
			StringUtils.defaultIfBlank(line, "unknown"));
	}

	/**
	 * Reads the logging event columns of the current row only; properties and exception lines are
	 * attached later by query.
	 */
	protected LogEvent eventFromRS(ResultSet rs) throws Exception {
		LogEvent ret = new LogEvent();
		ret.setLoggerName(rs.getString("logger_name"));
		ret.setMessage(rs.getString("formatted_message"));
		// The stored integer is turned into a logback Level and then into the common Level type.
		ret.setLevel(com.garvozo.ignition.common.logging.Level.from(Level.toLevel(rs.getInt("level_int"))));
		ret.setTimestamp(rs.getLong("timestmp"));
		ret.setMarker(rs.getString("marker"));
		ret.setSourceLocation(generateSourceLocation(
			rs.getString("caller_filename"),
			rs.getString("caller_class"),
			rs.getString("caller_method"),
			rs.getString("caller_line")));
		return ret;
	}

	/**
	 * Turns "*" into SQL's "%" and ORs one LIKE per value. For example, ["com.foo*","bar"] gives
	 * "(le.logger_name LIKE ? OR le.logger_name LIKE ?)" with ["com.foo%","bar"]. Callers pass
	 * only non-empty lists.
	 */
	protected Pair<String,List<Object>> stringList(String column, List<String> values) {
		StringBuffer buf = new StringBuffer();
		List<Object> params = new ArrayList<>();
		buf.append("(");
		for (int i = 0; i < values.size(); i++) {
			buf.append(column).append(" LIKE ?");
			params.add(values.get(i).replace("*", "%"));
			if (i < values.size() - 1) {
				buf.append(" OR ");
			}
		}
		buf.append(")");
		return new ImmutablePair<>(buf.toString(), params);
	}

	/**
	 * Builds the shared event conditions joined with AND and prefixed with " WHERE ". The level
	 * clause is always added, so the result is never empty. Parameters are collected in clause
	 * order.
	 */
	protected Pair<String,List<Object>> whereClauseForFilter(LogQueryConfig filter, boolean addEqualityClause) {
		List<String> clauses = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		boolean filterProps = !filter.getPropertyFilters().isEmpty();
		boolean searchTerms = !filter.getSearchTerms().isEmpty();

		if (filterProps && addEqualityClause) {
			clauses.add("p.event_id = le.event_id");
		}

		// A negative start is an offset back from now: -3600000 means the last hour, and the end
		// time is then ignored. Two positive values give the half-open range [start, end).
		if (filter.getStartTime() < 0) { // Query for time since now
			clauses.add("le.timestmp >= ?");
			params.add(System.currentTimeMillis() + filter.getStartTime());
		} else if (filter.getStartTime() > 0 && filter.getEndTime() > 0) {
			clauses.add("le.timestmp >= ? AND le.timestmp < ?");
			params.add(filter.getStartTime());
			params.add(filter.getEndTime());
		} else if (filter.getStartTime() > 0) {
			clauses.add("le.timestmp >= ?");
			params.add(filter.getStartTime());
		} else if (filter.getEndTime() > 0) {
			clauses.add("le.timestmp < ?");
			params.add(filter.getEndTime());
		}

		if (!filter.getAllowedLoggers().isEmpty()) {
			Pair<String,List<Object>> allowedLoggers = stringList("le.logger_name", filter.getAllowedLoggers());
			clauses.add(allowedLoggers.getKey());
			params.addAll(allowedLoggers.getValue());
		}

		if (!filter.getAllowedMarkers().isEmpty()) {
			Pair<String,List<Object>> allowedMarkers = stringList("le.marker", filter.getAllowedMarkers());
			clauses.add(allowedMarkers.getKey());
			params.addAll(allowedMarkers.getValue());
		}

		clauses.add("le.level_int >= ?");
		// With no minimum level, 0 is used, which lets every stored level through.
		params.add(filter.getMinLevel() == null ? 0 : filter.getMinLevel().toLogback().toInt());
		if (searchTerms) {
			StringBuilder clause = new StringBuilder();
			// Each term is matched as a substring in each of three columns. Two terms give six
			// LIKE placeholders, with params ordered column by column.
			List<String> comparedColumns = Arrays.asList("le.logger_name", "le.thread_name", "le.formatted_message");
			clause.append("(");

			for (String colName : comparedColumns) {
				for (String term : filter.getSearchTerms()) {
					clause.append(colName);
					clause.append(" LIKE ? OR ");
					params.add(String.format("%%%s%%", term));
				}
			}
			// Removes the trailing " OR " (four characters) left by the last term.
			clause.setLength(clause.length() - 4);
			clause.append(")");

			String retClause = clause.toString();
			clauses.add(retClause);
		}

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < clauses.size(); i++) {
			buf.append(clauses.get(i));
			if (i < clauses.size() - 1) {
				buf.append(" AND ");
			}
		}

		String ret = buf.toString();
		String whereClause = StringUtils.isBlank(ret) ? "" : " WHERE " + ret;
		return new ImmutablePair<>(whereClause, params);
	}

	/**
	 * Offset is honoured only with a positive limit. For example, limit 100 and offset 200 give
	 * "LIMIT ? OFFSET ?" with [100, 200], while a limit of 0 gives no clause at all.
	 */
	protected Pair<String,List<Object>> limitClauseForFilter(LogQueryConfig filter) {
		String ret = "";
		List<Object> params = new ArrayList<>();
		if (filter.getLimit() > 0) {
			ret = "LIMIT ?";
			params.add(filter.getLimit());
			if (filter.getOffset() > 0) {
				ret += " OFFSET ?";
				params.add(filter.getOffset());
			}
		}
		return new ImmutablePair<>(ret, params);
	}

	/**
	 * Query the entire underlying SQLite database for all of the currently known logger key-value pairs for auto-complete
	 * purposes.
	 */
	protected @NonNull Multimap<String,String> queryForKnownProperties() {
		// The HashMultimap keeps each distinct key/value pair once, however many events carry it.
		Multimap<String,String> propMap = HashMultimap.create();
		dbLock.readLock().lock();

		try (Connection c = getConnection();
			 Statement s = c.createStatement()
		) {

			String query = "SELECT mapped_key, mapped_value FROM logging_event_property";
			try (ResultSet logProps = execute(s, query)) {
				while (logProps.next()) {
					String key = logProps.getString("mapped_key");
					String value = logProps.getString("mapped_value");
					propMap.put(key, value);
				}
			}
		} catch (Exception e) {
			log.error("Error executing log property query against logs database.", e);
			// On failure, the pairs read before the error are still returned rather than an
			// exception.
			return propMap;
		} finally {
			dbLock.readLock().unlock();
		}

		return propMap;
	}

	/**
	 * Clones the .idb file and places it into the temp directory.
	 *
	 * @return a {@link File} resource of the cloned DB file or {@code null} if it fails to clone.
	 */
	protected @Nullable File cloneLogsDb(GatewayContext context) {
		String clonePath;
		try {
			File tempDir = context.getSystemManager().getTempDir();
			// Clones go under a log_dumps folder in the gateway temp directory, which is created
			// if absent.
			File tempLogsDir = new File(tempDir.getCanonicalPath() + File.separator + "log_dumps");
			//noinspection ResultOfMethodCallIgnored
			tempLogsDir.mkdirs();

			// The file name is only minute-precise, so two clones in the same minute with the same
			// system name get the same path.
			String formattedDate = new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date());

			String gatewayName = context.getSystemPropertiesManager().getSystemName();
			String cleanGatewayName = FileNamingHelper.stripIllegalCharacters(gatewayName);

			clonePath =
				tempLogsDir.getCanonicalPath() + File.separator + cleanGatewayName + "_" + BundleUtil.get()
					.getPlatformName() + "_logs_" + formattedDate + ".idb";
		} catch (IOException e) {
			log.error("Unable to create log database clone file");
			return null;
		}

		return cloneLogsDb(clonePath);
	}

	/**
	 * Clones the .idb file and places it into the given path.
	 *
	 * @param clonePath a path that represents a location that this method can clone the file into.
	 * @return a {@link File} resource of the cloned DB file or {@code null} if it fails to clone.
	 */
	protected @Nullable File cloneLogsDb(String clonePath) {
		File clone = null;

		// Holding the read lock keeps the copy in step with the readers above.
		dbLock.readLock().lock();
		try (Connection c = getConnection();
			 Statement s = c.createStatement()) {
			// Single quotes are doubled so the path stays one SQL string literal
			s.executeUpdate("backup to '" + StringUtils.replace(clonePath, "'", "''") + "'");
			// Set only after the backup succeeds, so a failure leaves null.
			clone = new File(clonePath);
		} catch (Exception e) {
			log.error("Error executing log database clone.", e);
		} finally {
			dbLock.readLock().unlock();
		}

		return clone;
	}
}
