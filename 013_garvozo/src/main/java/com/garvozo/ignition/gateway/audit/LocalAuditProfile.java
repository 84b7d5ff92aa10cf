/*
 * Keeps audit events in a per-profile SQLite file and answers filtered queries over it. The
 * constructor only works out the file path and JDBC URL. startup must run first: it moves an
 * existing file from the local directory, creates the file if it is absent, and creates the
 * AUDIT_EVENTS table when a probe query fails. audit inserts one row per event under accessLock
 * and, at most once every thirty minutes, deletes rows older than the retention window. query
 * builds a DBQuery from the request's filters, streams matching rows to a handler, then runs COUNT
 * queries to report total and matching counts.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.system.SystemManager;
import com.garvozo.ignition.gateway.util.CloseableReentrantLock;
import com.garvozo.ignition.gateway.util.SQLiteUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

/**
 * LocalAuditProfile implementation that stores events in a local SQLite database file.
 */
public class LocalAuditProfile implements AuditProfile {

    /**
     * audit compares now minus lastRetentionClear against this, so a busy profile deletes at most
     * once per half hour and a quiet one deletes on its next audit after the gap has passed.
     */
    protected static final long TIME_BETWEEN_RETENTION_CLEARS = 30 * 60 * 1000L; // 30 * 60 * 1000 milli's = 30 minutes
    protected static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000; // number of milliseconds in a day
    public static final String AUDIT_LOG_DIR_NAME = "audit-log";

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("audit.LocalAuditProfile");

    /**
     * Held by audit around the insert and the retention delete, so concurrent callers run those
     * steps one at a time; it also guards lastRetentionClear. query does not take it.
     */
    protected CloseableReentrantLock accessLock = new CloseableReentrantLock();
    /**
     * Built on the first getConnection call and reused for every later connection; null until
     * then.
     */
    protected SQLiteDataSource datasource;
    /**
     * Starting at zero means the first audit after construction always runs a retention delete,
     * since now - 0 exceeds the thirty-minute gap.
     */
    protected long lastRetentionClear = 0L;

    /**
     * Number of days of events to keep; zero or less turns off deletion entirely.
     */
    protected final int retentionDays;
    protected final GatewayContext context;
    protected final String profileName;
    /**
     * Made absolute so jdbcUrl names the same file whatever the process working directory is.
     */
    protected final Path databasePath;
    protected final String jdbcUrl;

    public LocalAuditProfile(GatewayContext context, String profileName, int retentionDays) {
        this.context = context;
        this.retentionDays = retentionDays;
        this.profileName = profileName;
        this.databasePath = getLocalSqliteFile(context.getSystemManager(), profileName).toAbsolutePath();
        this.jdbcUrl = "jdbc:sqlite:" + databasePath;
    }

    @Override
    public void startup() {
        try {
            // The move runs before the existence check, so a file moved into place is kept rather
            // than being replaced by a new empty one.
            maybeMoveSqliteFile();

            // Creates any missing parent directories and an empty file; SQLite opens a zero-length
            // file as an empty database, so the table creation below can use it.
            if (Files.notExists(databasePath)) {
                Files.createDirectories(databasePath.getParent());
                Files.createFile(databasePath);
            }

            // hasTable returns false on any SQLException from the probe, so an unreadable file
            // also reaches CREATE_TABLE, and that failure is caught and logged below.
            if (!hasTable()) {
                try (Connection c = getConnection()) {
                    SQLiteUtils.runUpdateQuery(c, LocalAuditProfile.Query.CREATE_TABLE);
                }
            }
        } catch (Exception e) {
            // Failures are logged, not thrown, so startup returns normally; later audit calls then
            // fail on their own and log each failure.
            LOG.errorf("Local auditing database %s could not be initialized.", profileName, e);
        }
    }

    /**
     * Calls SQLiteUtils.moveDatabaseFile to take a file at the local directory's
     * audit-log/<lowercased name>.idb to databasePath. Any exception is logged and swallowed, so
     * startup goes on to use databasePath.
     */
    protected void maybeMoveSqliteFile() {
        Path pre83Path = context.getSystemManager()
            .getLocalDir()
            .toPath()
            .resolve(LocalAuditProfile.AUDIT_LOG_DIR_NAME)
            .resolve(profileName.toLowerCase() + ".idb");

        try {
            SQLiteUtils.moveDatabaseFile(pre83Path, databasePath);
        } catch (Exception e) {
            LOG.errorf(
                "Unable to move existing local audit profile file '%s' to new location '%s'",
                pre83Path.toAbsolutePath(), databasePath.toAbsolutePath(), e
            );
        }
    }

    /**
     * A successful probe means the table is readable and gives true; any SQLException gives false,
     * and the connection is closed either way.
     */
    private boolean hasTable() {
        try (Connection c = getConnection()) {
            SQLiteUtils.runScalarQuery(c, Query.CHECK_TABLE);
            return true;
        } catch (SQLException e) {
            LOG.debug("Audit table not found. Creating...");
            return false;
        }
    }

    @Override
    public void shutdown() {
        // close is called only when the lock is currently held; otherwise shutdown does nothing,
        // and the datasource is left as it is.
        if (accessLock.isLocked()) {
            accessLock.close();
        }
    }

    /**
     * Inserts a new {@link AuditRecord} into the local audit database. If the current retention days are less than or
     * equal to 0 cleanup operations will be skipped and all events will be kept.
     *
     * @param event {@link AuditRecord} The audit event to be recorded.
     */
    @Override
    public void audit(AuditRecord event) {
        // The lock is acquired before the connection opens, and try-with-resources closes the
        // connection first and releases the lock after it.
        try (
            CloseableReentrantLock ignored = accessLock.open();
            Connection c = getConnection()
        ) {
            // Nine values bind in INSERT_SQL's column order; AUDIT_EVENTS_ID is left out, so
            // SQLite assigns it as the INTEGER PRIMARY KEY rowid.
            SQLiteUtils.runPrepUpdateQuery(c, Query.INSERT_SQL,
                event.getTimestamp(),
                event.getOriginatingSystem(),
                event.getOriginatingContext(),
                event.getActor(),
                event.getActorHost(),
                event.getAction(),
                event.getActionTarget(),
                event.getActionValue(),
                event.getStatusCode()
            );

            if (retentionDays > 0) {
                long now = System.currentTimeMillis();
                if ((now - lastRetentionClear) > TIME_BETWEEN_RETENTION_CLEARS) {
                    // The time is recorded before the delete runs, so a failing delete is not
                    // retried until the next thirty-minute window.
                    lastRetentionClear = now;

                    // The cutoff is computed in long arithmetic; for example retentionDays 90
                    // gives 90 * 86,400,000 = 7,776,000,000 ms before now, and rows with
                    // EVENT_TIMESTAMP before that instant are deleted.
                    Date since = new Date(now - (retentionDays * MILLIS_PER_DAY));
                    int affected = SQLiteUtils.runPrepUpdateQuery(c, Query.DELETE_SQL, since);

                    if (affected > 0) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debugf("Deleted %d old audit events (from %s to now)", affected, since);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Insert and delete failures are only logged, so a caller never sees an exception from
            // audit.
            LOG.errorf("Error auditing record [%s], due to underlying exception.", event, ex);
        }
    }

    /**
     * Collects every streamed record into a list; the counts passed to onAfterRecords are
     * discarded.
     */
    @Override
    public List<AuditRecord> query(
        String actorFilter,
        String actionFilter,
        String actionTargetFilter,
        String actionValueFilter,
        Date startTime,
        Date endTime,
        String systemFilter,
        Integer contextFilter
    ) throws Exception {
        AuditProfile.QueryRequest.Builder builder = AuditProfile.QueryRequest.builder()
            .setActorFilter(actorFilter)
            .setActionFilter(actionFilter)
            .setActionTargetFilter(actionTargetFilter)
            .setActionValueFilter(actionValueFilter)
            .setStartTime(startTime)
            .setEndTime(endTime)
            .setSystemFilter(systemFilter)
            .setContextFilter(contextFilter);

        // With a positive limit, the streaming query returns the newest limit matching rows,
        // ordered oldest first.
        int limit = SystemProps.AUDIT_PROFILE_MAX_RECORDS_PER_REQUEST.getValue();
        if (limit > 0) {
            // only set limit if the prop value is greater than 0. 0 here means don't set a limit.
            builder.setLimit(limit);
        }

        List<AuditRecord> records = new ArrayList<>();
        QueryStreamHandler streamHandler = new QueryStreamHandler() {
            @Override
            public void handleRecord(AuditRecord record) {
                records.add(record);
            }

            @Override
            public void onAfterRecords(int totalRecords, int matchingRecords) {
                // no-op
            }
        };

        query(builder.build(), streamHandler);

        return records;
    }

    /**
     * Each non-null time and non-blank filter becomes its own where clause. The string filters use
     * LIKE, so the caller's value acts as a pattern such as '%admin%'. Rows go to the handler as
     * they are read, and onAfterRecords runs once after every row and count is known.
     */
    @Override
    public void query(AuditProfile.QueryRequest request, QueryStreamHandler handler) throws Exception {
        DBQuery query = newAuditQuery();

        // Both bounds are inclusive, using ge for the start and le for the end.
        if (request.startTime() != null) {
            query.addWhereClause(query.ge(Query.TIMESTAMP, request.startTime()));
        }

        if (request.endTime() != null) {
            query.addWhereClause(query.le(Query.TIMESTAMP, request.endTime()));
        }

        if (StringUtils.isNotBlank(request.systemFilter())) {
            query.addWhereClause(query.like(Query.ORIGINATING_SYSTEM, request.systemFilter()));
        }

        Integer contextFilter = request.contextFilter();
        // Null or 0 adds no clause, so every context matches. For example 5 (binary 101) adds
        // ORIGINATING_CONTEXT = 4 OR ORIGINATING_CONTEXT = 1.
        if (contextFilter != null && contextFilter != 0) {
            DBQuery.OrClause or = new DBQuery.OrClause();

            // the context filter is a bit mask of originating contexts
            if ((contextFilter & 4) == 4) {
                or.add(query.equal(Query.ORIGINATING_CONTEXT, 4));
            }
            if ((contextFilter & 2) == 2) {
                or.add(query.equal(Query.ORIGINATING_CONTEXT, 2));
            }
            if ((contextFilter & 1) == 1) {
                or.add(query.equal(Query.ORIGINATING_CONTEXT, 1));
            }

            query.addWhereClause(or);
        }

        if (StringUtils.isNotBlank(request.actorFilter())) {
            query.addWhereClause(query.like(Query.ACTOR, request.actorFilter()));
        }

        if (StringUtils.isNotBlank(request.actionFilter())) {
            query.addWhereClause(query.like(Query.ACTION, request.actionFilter()));
        }

        if (StringUtils.isNotBlank(request.actionTargetFilter())) {
            query.addWhereClause(query.like(Query.ACTION_TARGET, request.actionTargetFilter()));
        }

        if (StringUtils.isNotBlank(request.actionValueFilter())) {
            query.addWhereClause(query.like(Query.ACTION_VALUE, request.actionValueFilter()));
        }

        // tracks whether a row limit applies, which decides which count queries need to be run
        AtomicBoolean returnSubset = new AtomicBoolean(false);

        Integer limit = request.limit();
        if (limit != null) {
            returnSubset.set(true);
            query.setRowLimit(limit);
        }

        // Captured from the filtered query before it may be wrapped below, so both count queries
        // use these filter clauses rather than the outer query's.
        final List<DBQuery.Clause> whereClauses = query.getWhereClauses();

        if (returnSubset.get()) {
            // if using a row limit, we need to work backwards to get the correct rows
            DBQuery outerQuery = new DBQuery("\"", DatabaseVendor.SQLITE);

            // we only want the columns from the original query to be accessible in the outer query.
            query.getReturnColumns().forEach(col -> outerQuery.addReturnColumn(col.getName(), col.getType()));

            // sort the original query newest first so the limit gives back the latest matching rows.
            query.addOrderBy(Query.TIMESTAMP, false);

            // Example: with limit 100 and 500 matching rows, the inner query yields the 100 newest
            // and the outer query re-sorts them ascending.
            outerQuery.setFromSubQuery(query, "sub");

            // now that the outer query controls the from clause and original query in the subquery has the correct
            // clauses, we need to make sure now that the oldest events are returned first.
            outerQuery.addOrderBy(Query.TIMESTAMP, true);
            query = outerQuery;
        } else {
            // no row limit, just return everything
            query.addOrderBy(Query.TIMESTAMP, true);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debugf("Issuing database audit query: %s", query.getSql());
        }

        // AtomicInteger lets the lambdas below update the counts, since a lambda can capture only
        // effectively final locals.
        AtomicInteger totalRecords = new AtomicInteger(0);
        AtomicInteger matchingRecords = new AtomicInteger(0);

        // get the records
        try (Connection c = getConnection()) {
            final AuditProfile.QueryAuditRecordBuilder recordBuilder = new AuditProfile.QueryAuditRecordBuilder();

            // Each row is converted and passed to the handler as it streams. The counters move
            // only when there is no limit, because with a limit the returned rows are fewer than
            // the matches.
            query.execute(c, false, (DBQuery.StreamingHandler) (row, rs) -> {
                handler.handleRecord(recordBuilder.createObject(row, rs));
                if (!returnSubset.get()) {
                    if (whereClauses.isEmpty()) {
                        // a query without a where clause means select * and that is all records in table
                        totalRecords.incrementAndGet();
                    }
                    // if we aren't limiting the results, then known matching records is equal to the rows returned
                    matchingRecords.incrementAndGet();
                }
            });

            // With no limit and no filters the streamed counts are already complete, so no count
            // runs. Otherwise the total comes from COUNT(*) over the whole table. For example
            // 1,000 rows with 40 matching and no limit gives total 1,000 and matching 40.
            if (!whereClauses.isEmpty() || returnSubset.get()) {
                // Get total number of records if query had a where clause or using a limit
                DBQuery countQuery = new DBQuery("\"", DatabaseVendor.SQLITE);
                countQuery.addCount("*");
                countQuery.addTable(Query.TABLE_NAME);

                countQuery.execute(c, false, (DBQuery.StreamingHandler) (idx, rs) ->
                    totalRecords.set(rs.getInt(1))
                );
            }

            // Example: limit 100 with 500 matches in 1,000 rows streams 100 rows and reports total
            // 1,000 and matching 500.
            if (returnSubset.get()) {
                // if using a row limit we need to use the original queries where clause to get a count that is only
                // counting the matching records.
                DBQuery countQuery = new DBQuery("\"", DatabaseVendor.SQLITE);
                countQuery.addCount("*");
                countQuery.addTable(Query.TABLE_NAME);
                whereClauses.forEach(countQuery::addWhereClause);

                countQuery.execute(c, false, (DBQuery.StreamingHandler) (idx, rs) ->
                    matchingRecords.set(rs.getInt(1))
                );
            }
        }

        // Runs after the connection is closed, with the final counts.
        handler.onAfterRecords(totalRecords.get(), matchingRecords.get());
    }

    /**
     * Shared column list for both query paths, quoting identifiers with double quotes. When a
     * limit applies, the outer query copies these names and types so the subquery's columns pass
     * through.
     */
    static DBQuery newAuditQuery() {
        DBQuery query = new DBQuery("\"", DatabaseVendor.SQLITE);
        query.addReturnColumn(Query.TIMESTAMP, SQLType.TIMESTAMP);
        query.addReturnColumn(Query.ACTOR, SQLType.VARCHAR);
        query.addReturnColumn(Query.ACTOR_HOST, SQLType.VARCHAR);
        query.addReturnColumn(Query.ACTION, SQLType.VARCHAR);
        query.addReturnColumn(Query.ACTION_TARGET, SQLType.VARCHAR);
        query.addReturnColumn(Query.ACTION_VALUE, SQLType.VARCHAR);
        query.addReturnColumn(Query.STATUS_CODE, SQLType.INTEGER);
        query.addReturnColumn(Query.ORIGINATING_SYSTEM, SQLType.VARCHAR);
        query.addReturnColumn(Query.ORIGINATING_CONTEXT, SQLType.INTEGER);
        query.addReturnColumn(Query.EVENT_ID, SQLType.INTEGER);
        query.addTable(Query.TABLE_NAME);
        return query;
    }

    /**
     * Busy timeout 30000 ms makes SQLite wait up to 30 seconds for a lock held by another
     * connection before failing. Every call opens a new connection, which its caller closes.
     */
    private Connection getConnection() throws SQLException {
        if (datasource == null) {
            SQLiteConfig sqLiteConfig = new SQLiteConfig();
            sqLiteConfig.setBusyTimeout(30000);
            datasource = new SQLiteDataSource(sqLiteConfig);
            datasource.setUrl(jdbcUrl);
        }
        return datasource.getConnection();
    }

    /**
     * Table name, column names and SQL text shared by the audit and query paths.
     */
    public static final class Query {
        static final String TABLE_NAME = "AUDIT_EVENTS";
        static final String EVENT_ID = "AUDIT_EVENTS_ID";
        static final String TIMESTAMP = "EVENT_TIMESTAMP";
        static final String ACTOR = "ACTOR";
        static final String ACTOR_HOST = "ACTOR_HOST";
        static final String ACTION = "ACTION";
        static final String ACTION_TARGET = "ACTION_TARGET";
        static final String ACTION_VALUE = "ACTION_VALUE";
        static final String ORIGINATING_SYSTEM = "ORIGINATING_SYSTEM";
        static final String ORIGINATING_CONTEXT = "ORIGINATING_CONTEXT";
        static final String STATUS_CODE = "STATUS_CODE";

        static final String CHECK_TABLE = String.format(
            "SELECT 1 FROM %s LIMIT 1",
            Query.TABLE_NAME
        );

        /**
         * The column order here differs from INSERT_SQL, which names its columns explicitly, so
         * the order does not matter. INTEGER PRIMARY KEY makes AUDIT_EVENTS_ID the rowid.
         */
        public static final String CREATE_TABLE = String.format(
            "CREATE TABLE %s (%s INTEGER PRIMARY KEY NOT NULL, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, " + "%s INTEGER, %s VARCHAR, %s INTEGER, %s TIMESTAMP)",
            Query.TABLE_NAME,
            Query.EVENT_ID,
            Query.ACTION,
            Query.ACTION_TARGET,
            Query.ACTION_VALUE,
            Query.ACTOR,
            Query.ACTOR_HOST,
            Query.ORIGINATING_CONTEXT,
            Query.ORIGINATING_SYSTEM,
            Query.STATUS_CODE,
            Query.TIMESTAMP
        );

        public static final String INSERT_SQL = String.format(
            "INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s) VALUES (?,?,?,?,?,?,?,?,?)",
            Query.TABLE_NAME,
            Query.TIMESTAMP,
            Query.ORIGINATING_SYSTEM,
            Query.ORIGINATING_CONTEXT,
            Query.ACTOR,
            Query.ACTOR_HOST,
            Query.ACTION,
            Query.ACTION_TARGET,
            Query.ACTION_VALUE,
            Query.STATUS_CODE
        );

        /**
         * The comparison is strict, so a row stamped exactly at the cutoff is kept.
         */
        static final String DELETE_SQL = String.format(
            "DELETE FROM %s WHERE %s < ?",
            Query.TABLE_NAME,
            Query.TIMESTAMP
        );
        static final String GET_DATA_COUNT_SQL = String.format(
            "SELECT COUNT(*) FROM %s WHERE %s > ?",
            Query.TABLE_NAME,
            Query.EVENT_ID
        );

        static final String GET_MIN_EVENT_ID_SQL = String.format(
            "SELECT MIN(%s) FROM %s", Query.EVENT_ID, Query.TABLE_NAME
        );

        private Query() {}
    }

    /**
     * Returns a path to the given sqlite file.  If you aren't entirely certain of what you're doing,
     * do not use this method!
     */
    public static Path getLocalSqliteFile(SystemManager systemManager, String profileName) {
        // Builds platform transient dir/audit-log/local/<escaped name>.idb. Lowercasing with
        // Locale.ROOT keeps the name independent of the default locale, and profile names that
        // differ only in case map to one file.
        return systemManager
            .getPlatformTransientDir()
            .resolve(LocalAuditProfile.AUDIT_LOG_DIR_NAME)
            .resolve("local")
            .resolve(ResourceUtil.escapeIllegalCharacters(profileName.toLowerCase(Locale.ROOT)) + ".idb");
    }
}
