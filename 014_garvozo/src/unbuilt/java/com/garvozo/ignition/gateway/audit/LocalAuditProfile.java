/*
 * Stores audit records in a SQLite database file in the gateway data directory and reads them back
 * with filtered queries. startup builds the JDBC URL and data source from the profile name, and it
 * creates the audit table when a probe query fails. It must run before audit or query, because
 * both use the data source it sets. audit inserts one row under a lock and, when retention is on,
 * purges rows older than the retention period at most once per half hour. query starts from a
 * select of every audit column, adds one where clause per supplied filter, and maps the rows with
 * QueryAuditRecordBuilder. Table and column names live in the nested Query class, which takes them
 * from the defaults of the datasource profile properties.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.records.DatasourceAuditProfileProperties;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.CloseableReentrantLock;
import com.garvozo.ignition.gateway.util.SQLiteUtils;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.sqlite.SQLiteDataSource;

/**
 * The local audit profile (SQLite backend) for storing audit records to local {@code .idb} files.
 */
public class LocalAuditProfile implements AuditProfile {
    /**
     * Equals 1,800,000 ms (thirty minutes). audit compares the time elapsed since
     * lastRetentionClear against this before running a purge.
     */
    protected static final long TIME_BETWEEN_RETENTION_CLEARS = 60 * 30 * 1000; // only delete old records every half hour
    /**
     * Equals 86,400,000 ms, which still fits in an int. audit multiplies it by retentionDays as a
     * long, so large retention values do not overflow.
     */
    protected static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("audit.LocalAuditProfile");
    protected final String dbName;
    protected final GatewayContext context;
    protected final int retentionDays;
    protected String url;

    /**
     * Held by audit around both the insert and the purge, so it also guards lastRetentionClear.
     * query does not take this lock.
     */
    protected CloseableReentrantLock accessLock = new CloseableReentrantLock();
    protected SQLiteDataSource datasource;
    /**
     * Bound as the first insert parameter, into the PROFILEID column.
     */
    protected String profileId;
    /**
     * Starts at zero, so the first audit call after startup always runs a purge when retention is
     * on, since now minus zero exceeds thirty minutes.
     */
    protected long lastRetentionClear = 0;

    /**
     * Package-private shortcut that sets retention to seven days.
     */
    LocalAuditProfile(GatewayContext context, String profileName) {
        this(context, profileName, 7);
    }

    /**
     * Only records settings; the database is not touched until startup. A retentionDays of zero or
     * less turns purging off entirely.
     */
    public LocalAuditProfile(GatewayContext context, String profileName, int retentionDays) {
        this.context = context;
        this.retentionDays = retentionDays;
        this.dbName = profileName + ".idb";
    }

    @Override
    public void startup() {
        try {
            // The URL points at the lowercased file name in the data directory, so the data source
            // and the probe and create calls share one file.
            url = "jdbc:sqlite:" + getDatabasePath();

            datasource = new SQLiteDataSource();
            datasource.setUrl(url);

            // The table is created only when the probe fails, so an existing table and its rows
            // are kept across restarts.
            if (!hasTable()) {
                SQLiteUtils.runUpdateQuery(DriverManager.getConnection(url, new Properties()), Query.CREATE_TABLE);
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so startup returns normally; later audit and
            // query calls then hit errors of their own.
            LOG.errorf("Local auditing database %s could not be initialized.", dbName, e);
        }

    }

    /**
     * Treats any SQLException from the probe as a missing table, including failures with other
     * causes. Those also lead to a CREATE TABLE attempt.
     */
    private boolean hasTable() {
        try {
            SQLiteUtils.runScalarQuery(DriverManager.getConnection(url, new Properties()), Query.CHECK_TABLE);
            return true;
        } catch (SQLException ignore) {
            LOG.debug("Audit table not found. Creating...");
        }
        return false;
    }

    @Override
    public void shutdown() {
        // Only the lock is closed here; the data source field is left as it is.
        accessLock.close();
    }

    protected Path getDatabasePath() {
        // Because of lowercasing, profile names that differ only in case resolve to the same
        // database file.
        return context.getSystemManager().getDataDir().toPath().resolve(dbName.toLowerCase());
    }

    @Override
    public void audit(AuditRecord event) {
        try (CloseableReentrantLock ignored = this.accessLock.open()) {
            // The argument order must match the INSERT_SQL column list: profile id, timestamp,
            // system, context, actor, actor host, action, target, value, status code.
            SQLiteUtils.runPrepUpdateQuery(
                datasource.getConnection(), Query.INSERT_SQL, profileId,
                event.getTimestamp(), event.getOriginatingSystem(), event.getOriginatingContext(), event.getActor(),
                event.getActorHost(), event.getAction(), event.getActionTarget(), event.getActionValue(),
                event.getStatusCode()
            );

            if (retentionDays > 0) {
                long now = System.currentTimeMillis();
                // Example: with lastRetentionClear at 0, a call at 1,000,000 ms skips the purge if
                // an earlier clear was recent. A call 1,800,001 ms after the last clear purges
                // again.
                if (now - lastRetentionClear > TIME_BETWEEN_RETENTION_CLEARS) {
                    // The timestamp is updated before the delete runs, so a failed delete is not
                    // retried until another half hour has passed.
                    lastRetentionClear = now;

                    // Example: a retentionDays of 7 puts the cutoff 604,800,000 ms before now.
                    // DELETE_SQL then removes rows whose timestamp is strictly earlier than that
                    // cutoff.
                    Date since = new Date(now - (retentionDays * MILLIS_PER_DAY));
                    int affected = SQLiteUtils.runPrepUpdateQuery(datasource.getConnection(), Query.DELETE_SQL, since);
                    if (affected > 0) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debugf("Deleted %d old audit events (from %s to now)", affected, since);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Insert and purge errors are logged here and not rethrown, so the caller gets no sign
            // that a record was lost.
            LOG.errorf("Error auditing record [%s], due to underlying exception.", event, ex);
        }
    }

    @Override
    public List<AuditRecord> query(String actorFilter, String actionFilter, String actionTargetFilter,
                                   String actionValueFilter, Date startTime, Date endTime, String systemFilter,
                                   Integer contextFilter) throws Exception {

        // Each filter that is null or blank adds nothing. With all filters empty, the query
        // selects every row in the table.
        DBQuery query = newAuditQuery();

        if (startTime != null) {
            query.addWhereClause(query.ge(Query.TIMESTAMP, startTime));
        }
        if (endTime != null) {
            query.addWhereClause(query.le(Query.TIMESTAMP, endTime));
        }
        if (StringUtils.isNotBlank(systemFilter)) {
            query.addWhereClause(query.like(Query.ORIGINATING_SYSTEM, systemFilter));
        }
        // contextFilter is a bit mask. Bits 4, 2 and 1 each add an equality test on the context
        // column, and these tests are joined in one OR clause. Example: a mask of 6 gives context
        // = 4 OR context = 2. Bits above 4 are not examined.
        if (contextFilter != null && contextFilter != 0) {
            // one or more flags are set.
            DBQuery.OrClause or = new DBQuery.OrClause();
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

        if (StringUtils.isNotBlank(actorFilter)) {
            query.addWhereClause(query.like(Query.ACTOR, actorFilter));
        }
        if (StringUtils.isNotBlank(actionFilter)) {
            query.addWhereClause(query.like(Query.ACTION, actionFilter));
        }
        if (StringUtils.isNotBlank(actionTargetFilter)) {
            query.addWhereClause(query.like(Query.ACTION_TARGET, actionTargetFilter));
        }
        if (StringUtils.isNotBlank(actionValueFilter)) {
            query.addWhereClause(query.like(Query.ACTION_VALUE, actionValueFilter));
        }

        if (LOG.isDebugEnabled()) {
            LOG.debugf("Issuing database audit query: %s", query.getSql());
        }
        // try-with-resources closes the connection once the rows are built.
        try (Connection conn = datasource.getConnection()) {
            return query.execute(conn, true, new QueryAuditRecordBuilder());
        }
    }

    /*
     * Returns a query pre-populated with 'select' clauses that select all audit record columns.
     */
    static DBQuery newAuditQuery() {
        DBQuery query = new DBQuery("\"");                 // Use double quotes instead of single to escape identifiers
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

        // Results are sorted on the timestamp column.
        query.addOrderBy(Query.TIMESTAMP, true);
        return query;
    }

    /**
     * SQL strings and 'constants'
     */
    protected static final class Query {
        static final String TABLE_NAME = DatasourceAuditProfileProperties.TableName.getDefault();
        static final String EVENT_ID = DatasourceAuditProfileProperties.KeyColumn.getDefault();
        static final String TIMESTAMP = DatasourceAuditProfileProperties.TimestampColumn.getDefault();
        static final String ACTOR = DatasourceAuditProfileProperties.ActorColumn.getDefault();
        static final String ACTOR_HOST = DatasourceAuditProfileProperties.ActorHostColumn.getDefault();
        static final String ACTION = DatasourceAuditProfileProperties.ActionColumn.getDefault();
        static final String ACTION_TARGET = DatasourceAuditProfileProperties.ActionTargetColumn.getDefault();
        static final String ACTION_VALUE = DatasourceAuditProfileProperties.ActionValueColumn.getDefault();
        static final String ORIGINATING_SYSTEM = DatasourceAuditProfileProperties.OriginatingSystemColumn.getDefault();
        static final String ORIGINATING_CONTEXT =
            DatasourceAuditProfileProperties.OriginatingContextColumn.getDefault();
        static final String STATUS_CODE = DatasourceAuditProfileProperties.StatusCodeColumn.getDefault();

        /**
         * Used only as an existence probe by hasTable; the single row is never read.
         */
        static final String CHECK_TABLE = String.format("SELECT 1 FROM %s LIMIT 1", TABLE_NAME);
        /**
         * EVENT_ID is declared INTEGER PRIMARY KEY, so SQLite assigns it automatically when
         * INSERT_SQL leaves it out.
         */
        static final String CREATE_TABLE =
            String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY NOT NULL, %s NUMERIC, %s VARCHAR, " +
                              "%s VARCHAR, %s VARCHAR, %s VARCHAR, %s VARCHAR, %s INTEGER, %s VARCHAR, %s INTEGER, %s TIMESTAMP)",
                          TABLE_NAME,
                          EVENT_ID, "PROFILEID",
                          ACTION, ACTION_TARGET, ACTION_VALUE, ACTOR, ACTOR_HOST, ORIGINATING_CONTEXT, ORIGINATING_SYSTEM,
                          STATUS_CODE, TIMESTAMP
            );

        /**
         * Ten columns and ten placeholders, in the same order audit binds its arguments. Adding a
         * column means changing the list, the placeholders and that call together.
         */
        static final String INSERT_SQL = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s) " +
                                                           "VALUES (?,?,?,?,?,?,?,?,?,?)", TABLE_NAME,
                                                       "PROFILEID",
                                                       TIMESTAMP, ORIGINATING_SYSTEM, ORIGINATING_CONTEXT, ACTOR,
                                                       ACTOR_HOST, ACTION, ACTION_TARGET, ACTION_VALUE, STATUS_CODE
        );

        /**
         * The comparison is strict, so a row stamped exactly at the cutoff is kept.
         */
        static final String DELETE_SQL = String.format("DELETE FROM %s WHERE %s < ?", TABLE_NAME, TIMESTAMP);

        static final String GET_DATA_COUNT_SQL =
            String.format("SELECT COUNT(*) FROM %s WHERE %s > ?", TABLE_NAME, EVENT_ID);

        private Query() {
        }
    }
}
