/*
 * Wraps a JDBC connection so that every statement it hands out is tracked, timed and logged, and
 * adds helper methods that run plain, prepared, limited, scalar and key-returning queries. Each
 * create or prepare call wraps the driver's statement in an SRStatement, SRPreparedStatement or
 * SRCallableStatement. That wrapper registers itself in the connection's shared statement list
 * until it is closed, and the owning datasource uses the list to show active queries and to cancel
 * one by its id. Non-select executions update the datasource's statistics and run the slow-query
 * check as soon as they return. Select results are wrapped so the timing is recorded when the
 * result set or its statement closes. The helper methods run through these same wrappers, so they
 * are timed and logged too.
 */
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.datasource.ActiveQuery;
import com.garvozo.ignition.common.datasource.ActiveQueryImpl;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.TranslatorNotFoundException;
import com.garvozo.ignition.gateway.localdb.DelegatingDataSource.DelegatingConnection.DelegatingStatement;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.slf4j.Logger;

/**
 * The parent datasource supplies the statistics, the two loggers, the slow-query threshold and the
 * translator. This connection reads the first four once, in its constructor, and asks the parent
 * for the translator on each use.
 */
public class SRConnectionWrapper implements SRConnection {

    /**
     * Driver connection that receives every JDBC call not handled here; closing this wrapper
     * closes it.
     */
    private final Connection _internalConnection;
    private final DatasourceImpl _parent;

    /**
     * Shared by all statements of this connection; each finished execution calls update with its
     * start time.
     */
    private StatMetric statMetric;
    private Logger selectLog;
    private Logger updateLog;
    /**
     * In milliseconds; zero or less turns the slow-query warning in logEnd off.
     */
    private long slowQueryThreshold;

    /**
     * Every SRStatement adds itself here on construction and removes itself on close. The list is
     * synchronized for add and remove, but iterating it must hold its lock, as addQueries and
     * cancelStatement do, or a concurrent close can break the loop.
     */
    private List<SRStatement> _statements = Collections.synchronizedList(new ArrayList<SRStatement>());

    /**
     * The four parent values are read only here, so values the parent returns later are not seen
     * by this connection.
     */
    public SRConnectionWrapper(Connection internal, DatasourceImpl parent) {
        this._internalConnection = internal;
        this._parent = parent;

        statMetric = parent.getStatistics();
        selectLog = parent.getLogSelects();
        updateLog = parent.getLogUpdates();
        slowQueryThreshold = parent.getSlowQueryLogThreshold();
    }

    public Datasource getParentDatasource() {
        return _parent;
    }

    /**
     * Writes the SQL at trace level before it runs. Selects and non-selects go to separate
     * loggers, so each kind can be traced on its own.
     */
    private void logStart(String query, boolean select) {
        Logger log = select ? selectLog : updateLog;
        if (log.isTraceEnabled()) {
            log.trace(query);
        }
    }

    private void logEnd(String query, boolean select, long start) {
        long now = System.currentTimeMillis();
        // Warns only when a threshold is set and the elapsed time is strictly greater than it.
        // With a threshold of 500, a 600 ms query warns, while one of exactly 500 ms does not.
        if (slowQueryThreshold > 0 && (now - start) > slowQueryThreshold) {
            // Uses the same select or update logger choice as logStart, so a slow select lands in
            // the select log.
            Logger log = select ? selectLog : updateLog;

            String dur = FormatUtil.formatDuration(now - start);
            log.warn("Slow query \"" + query + "\" took " + dur);
        }
    }

    /**
     * Holds the statement list's lock for the whole walk, so the snapshot cannot see the list
     * change mid-loop. Each ActiveQuery carries the statement's current SQL, the start of its
     * latest execution (or its creation time), its kind and its lookup id, which cancelStatement
     * accepts.
     */
    void addQueries(List<ActiveQuery> queries) {
        synchronized (_statements) {
            for (SRStatement stmt : _statements) {
                ActiveQuery q = new ActiveQueryImpl(stmt.currentQuery, stmt.createdTime, stmt.getStatementType(), stmt.getLookupId());
                // Entries for which getQuery returns null are left out. A plain SRStatement's
                // currentQuery stays null until its first execute call, while a prepared one sets
                // it in its constructor and is listed at once.
                if (q.getQuery() != null) {
                    queries.add(q);
                }
            }
        }
    }

    /**
     * Finds an open statement by the random id handed out through addQueries and asks the driver
     * to cancel it. Returns true as soon as a match is found, even when cancel threw, because that
     * exception is discarded; false means no open statement of this connection has that id.
     */
    protected boolean cancelStatement(UUID statementId) {
        boolean found = false;
        synchronized (_statements) {
            for (SRStatement stmt : _statements) {
                if (stmt.getLookupId().equals(statementId)) {
                    try {
                        // Runs while the list lock is held, so the matched statement's removal
                        // from the list on close waits until the cancel call returns.
                        stmt.cancel();
                    } catch (SQLException e) {
                    }
                    found = true;
                    // Ids are random UUIDs, so the loop stops at the first match.
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Accepts null so that finally blocks can call it even when preparation threw before stmt was
     * assigned. For a wrapped statement, closing also records timing for any result sets it still
     * has open.
     */
    protected void closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                // failures on close are ignored
            }
        }
    }

    /**
     * Runs a prepared query, binding the given arguments in order to the
     * statement's parameters.
     */
    public Dataset runPrepQuery(String query, Object... args) throws SQLException {
        // Starts as null so the finally block can skip closing when prepareStatement throws.
        PreparedStatement stmt = null;
        try {
            // Goes through this connection's own prepareStatement, so the statement is registered,
            // listed, timed and logged like any other.
            stmt = prepareStatement(query);
            // JDBC parameters are 1-based, so args[0] binds to the first placeholder. A null args
            // array binds nothing. Binding goes through SRPreparedStatement.setObject, so a plain
            // java.util.Date argument is sent as a Timestamp.
            for (int i = 0; args != null && i < args.length; i++)
                stmt.setObject(i + 1, args[i]);
            // executeQuery returns a ResultSetWrapper, so the query's timing is not recorded here
            // but when that result set or its statement closes.
            return new BasicStreamingDataset(stmt.executeQuery());
        } finally {
            // Closing the statement here also runs the timing update and slow-query check for the
            // wrapped result set if it is still open.
            closeStatement(stmt);
        }
    }

    /**
     * Runs a prepared update, binding the given arguments in order to the statement's parameters.
     */
    public int runPrepUpdate(String query, Object... args) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = prepareStatement(query);
            // Same binding as runPrepQuery: args[i] goes to parameter i + 1, and null args binds
            // nothing.
            for (int i = 0; args != null && i < args.length; i++) {
                stmt.setObject(i + 1, args[i]);
            }
            // The update count is timed and logged inside SRPreparedStatement.executeUpdate before
            // it returns; the statement is closed in finally whether or not that call throws.
            return stmt.executeUpdate();
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * Runs a query.
     */
    public Dataset runQuery(String query) throws SQLException {
        // Created outside the try: if creation throws, there is no statement to close.
        Statement stmt = createStatement();
        try {
            // The statement's currentQuery becomes this text, so the query shows in addQueries
            // while it runs.
            return new BasicStreamingDataset(stmt.executeQuery(query));
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * Runs a query with a limit
     */
    public Dataset runLimitQuery(String query, int limit) throws SQLException {
        // The limit is applied by rewriting the SQL through the datasource's translator, which
        // supplies the limit syntax. With no translator, the query is not run at all and
        // TranslatorNotFoundException is thrown.
        DBTranslator translator = _parent.getTranslator();
        if (translator == null) {
            throw new TranslatorNotFoundException();
        }
        // The rewritten text, not the caller's original, is what appears in active queries and in
        // the logs.
        return runQuery(translator.applyLimit(query, limit));
    }

    /**
     * Runs a prepared query with a limit
     */
    public Dataset runPrepLimitQuery(String query, int limit, Object... args) throws SQLException {
        // Same translator check as runLimitQuery. Only the SQL text is rewritten; the arguments
        // are then bound in order to the placeholders of the rewritten text.
        DBTranslator translator = _parent.getTranslator();
        if (translator == null) {
            throw new TranslatorNotFoundException();
        }
        return runPrepQuery(translator.applyLimit(query, limit), args);
    }

    /**
     * Runs an update query.
     */
    public int runUpdateQuery(String query) throws SQLException {
        // Returns the driver's update count; timing and the slow-query check happen inside the
        // tracked statement's executeUpdate.
        Statement stmt = createStatement();
        try {
            return stmt.executeUpdate(query);
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * Runs a query and returns a single value
     */
    public Object runScalarQuery(String query) throws SQLException {
        // Routed through the prepared path with no arguments. The query therefore runs as a
        // prepared statement and is listed with that type in active queries.
        return runScalarPrepQuery(query);
    }

    /**
     * Runs a prepared query. The prepared statement is generated as in runPrepQuery.
     */
    public Object runScalarPrepQuery(String query, Object... args) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = prepareStatement(query);
            for (int i = 0; args != null && i < args.length; i++)
                stmt.setObject(i + 1, args[i]);

            // The result is a ResultSetWrapper. It is not closed here; closing the statement in
            // finally notifies it, and that records the timing.
            ResultSet rs = stmt.executeQuery();
            // Only the first column of the first row is returned, and extra rows and columns are
            // ignored. An empty result gives null, and so does a first value that is SQL NULL.
            if (!rs.next())
                return null;
            else
                return rs.getObject(1);
        } finally {
            closeStatement(stmt);
        }
    }


    /**
     * Runs an insert and returns the key it generated. The statement asks the driver for generated
     * keys only when the translator supports them; otherwise fetchGeneratedKey uses tableName and
     * indexCol in a separate query. The statement stays open until the key has been read, because
     * getGeneratedKeys reads from it.
     */
    public int runPrepInsertGetKey(String query, String tableName, String indexCol, Object... args) throws SQLException {
        PreparedStatement stmt = null;
        try {
            stmt = prepareStatmentForGeneratedKeys(query);
            for (int i = 0; args != null && i < args.length; i++)
                stmt.setObject(i + 1, args[i]);
            // The update count is discarded; only the key is returned.
            stmt.executeUpdate();
            return fetchGeneratedKey(stmt, tableName, indexCol);
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * Chooses how to read the new key from the translator's isSupportsRGK flag, which must match
     * how the statement was prepared. With the flag set, the driver's generated-keys result is
     * read, so stmt must have been prepared with RETURN_GENERATED_KEYS. Without it, the
     * translator's fetch-key query for the table and column runs on this connection, and stmt is
     * not used.
     */
    public int fetchGeneratedKey(PreparedStatement stmt, String table, String column) throws SQLException {
        Object retVal = null;
        boolean useRGK = getParentDatasource().getTranslator().isSupportsRGK();
        if (useRGK) {
            if (stmt == null)
                throw new IllegalArgumentException("Tried to retrieve generated keys from empty statement.");
            ResultSet rs = null;
            try {
                rs = stmt.getGeneratedKeys();
                // Reads only the first column of the first row, as an int; a statement that
                // produced no key rows leaves retVal null.
                if (rs.next())
                    retVal = Integer.valueOf(rs.getInt(1));
            } finally {
                // Closed in finally, so the key result set is released even when getInt throws.
                DBUtilities.close(rs);
            }
        } else {
            String query = getParentDatasource().getTranslator().getFetchKeyQuery(table, column);
            // Runs as a separate tracked prepared statement on this same connection.
            retVal = runScalarQuery(query);
        }
        // A missing key becomes 0; for example, an empty generated-keys result returns 0. Any
        // other value is converted with TypeUtilities.toInteger.
        return retVal == null ? 0 : TypeUtilities.toInteger(retVal);

    }

    /**
     * Reads the database's own clock through the translator's current-time query, so the result
     * does not come from the gateway's clock. Throws TranslatorNotFoundException when the
     * datasource has no translator.
     */
    public Timestamp getCurrentDatabaseTime() throws SQLException {
        DBTranslator translator = _parent.getTranslator();
        if (translator == null) {
            throw new TranslatorNotFoundException();
        }

        Statement stmt = createStatement();
        try {
            // Only one row is wanted, so the driver is told to stop after it.
            stmt.setMaxRows(1);
            ResultSet rs = stmt.executeQuery(translator.getCurrentTimeQuery());
            // An empty result gives null rather than an exception.
            if (!rs.next()) {
                return null;
            }
            return rs.getTimestamp(1);
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Claims SRConnection itself, so callers can detect this wrapper; any other interface is
        // answered by the driver connection.
        if (iface == SRConnection.class) {
            return true;
        }

        return _internalConnection.isWrapperFor(iface);
    }

    /**
     * {@inheritDoc}
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Returns this wrapper for SRConnection. For other types the driver's object is returned,
        // and statements created directly on that object do not pass through this class, so they
        // are not tracked.
        if (iface == SRConnection.class) {
            return (T) this;
        }

        return _internalConnection.unwrap(iface);
    }

    /**
     * {@inheritDoc}
     */
    public void clearWarnings() throws SQLException {
        _internalConnection.clearWarnings();
    }

    /**
     * {@inheritDoc}
     */
    public void close() throws SQLException {
        // The parent is told in finally, so it learns of the close even when the driver's close
        // throws.
        try {
            _internalConnection.close();
        } finally {
            _parent.notifyConnectionClosed(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void commit() throws SQLException {
        _internalConnection.commit();
    }

    /**
     * Wraps a driver statement so that each execution records its SQL and start time for
     * active-query listings, updates the shared statistics and runs the slow-query check. As an
     * inner class it shares the connection's statement list, loggers and metric.
     */
    private class SRStatement extends DelegatingStatement {
        /**
         * Holds the construction time until the first execute, then the start of the latest one.
         * It is volatile because addQueries reads it from other threads.
         */
        protected volatile long createdTime = System.currentTimeMillis();
        /**
         * Null until the first execute call on a plain statement; volatile for the same
         * cross-thread reads as createdTime.
         */
        protected volatile String currentQuery;

        /**
         * Text of every SQL added with addBatch since the last clearBatch, each one quoted and
         * followed by a semicolon: adding A then B gives "A";"B";. It serves as the query text for
         * executeBatch and is reset only by clearBatch.
         */
        private String batch = "";

        /**
         * Result sets returned by executeQuery that are not yet closed, so the statement can
         * record their timing if it closes first.
         */
        private List<ResultSetWrapper> resultSets = Collections.synchronizedList(new ArrayList<ResultSetWrapper>(3));
        /**
         * Random id that cancelStatement matches against; it is set right after the statement
         * joins the connection's list.
         */
        private UUID statementLookupId;

        public SRStatement(Statement statement) {
            super(statement);
            // Joining the list here makes every wrapped statement visible to addQueries and
            // cancelStatement from construction.
            _statements.add(this);
            statementLookupId = UUID.randomUUID();
        }

        protected ActiveQuery.StatementType getStatementType() {
            return ActiveQuery.StatementType.Statement;
        }

        public UUID getLookupId() {
            return statementLookupId;
        }

        public void addBatch(String sql) throws SQLException {
            // The driver is called first, so an SQL string the driver rejects is not added to the
            // batch text.
            super.addBatch(sql);
            batch += "\"" + sql + "\";";
        }

        public void clearBatch() throws SQLException {
            super.clearBatch();
            batch = "";
        }

        /**
         * The driver close runs first. The finally block then records timing for result sets still
         * open and removes this statement from the connection's list, so even a failing close
         * leaves no entry behind.
         */
        public void close() throws SQLException {
            try {
                super.close();
            } finally {
                synchronized (resultSets) {
                    for (ResultSetWrapper w : resultSets) {
                        // Each result set still listed is counted here; its own later close no
                        // longer finds it in the list and does not count it again.
                        w.notifyClosed();
                    }
                    resultSets.clear();
                }
                _statements.remove(this);
            }
        }

        /**
         * Same pattern as every execute and executeUpdate overload: log at trace, store the start
         * as createdTime and the SQL as currentQuery, delegate, then update statistics and run the
         * slow-query check. If the driver throws, the statistics update and the slow-query check
         * are skipped.
         */
        public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
            logStart(sql, false);
            long start = System.currentTimeMillis();
            createdTime = start;
            currentQuery = sql;

            boolean ret = super.execute(sql, autoGeneratedKeys);
            statMetric.update(start);
            logEnd(sql, false, start);

            return ret;
        }

        public boolean execute(String sql, int[] columnIndexes) throws SQLException {
            logStart(sql, false);
            long start = System.currentTimeMillis();
            createdTime = start;
            currentQuery = sql;

            boolean ret = super.execute(sql, columnIndexes);
            statMetric.update(start);
            logEnd(sql, false, start);

            return ret;
        }

        public boolean execute(String sql, String[] columnNames) throws SQLException {
            logStart(sql, false);
            long start = System.currentTimeMillis();
            createdTime = start;
            currentQuery = sql;

            boolean ret = super.execute(sql, columnNames);
            statMetric.update(start);
            logEnd(sql, false, start);

            return ret;
        }

        /**
         * Passes false, so even a select run through execute is traced and slow-checked on the
         * update logger.
         */
        public boolean execute(String sql) throws SQLException {
            logStart(sql, false);
            long start = System.currentTimeMillis();
            createdTime = start;
            currentQuery = sql;

            boolean ret = super.execute(sql);
            statMetric.update(start);
            logEnd(sql, false, start);

            return ret;
        }

        /**
         * Uses batchRepr as the query text. For a plain statement that is the quoted batch list,
         * and for a prepared statement it is the SQL with a batch count. The whole batch is timed
         * as one run.
         */
        public int[] executeBatch() throws SQLException {
            String sql = batchRepr();
            logStart(sql, false);
            long start = System.currentTimeMillis();
            createdTime = start;
            currentQuery = sql;

            int[] ret = super.executeBatch();
            statMetric.update(start);
            logEnd(sql, false, start);

            return ret;
        }

        protected String batchRepr() {
            return batch;
        }

        /**
         * No statistics update or slow-query check happens here. The returned wrapper carries the
         * start time and records both when the result set or this statement closes, so the
         * measured time includes reading the rows.
         */
        public ResultSet executeQuery(String sql) throws SQLException {
            logStart(sql, true);
            long start = System.currentTimeMillis();
            createdTime = start;
            currentQuery = sql;
            ResultSet ret = super.executeQuery(sql);
            return new ResultSetWrapper(sql, ret, start);
        }

        public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
            logStart(sql, false);
            long start = System.currentTimeMillis();
            createdTime = start;
            currentQuery = sql;
            int ret = super.executeUpdate(sql, autoGeneratedKeys);
            statMetric.update(start);
            logEnd(sql, false, start);

            return ret;
        }

        public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
            logStart(sql, false);
            long start = System.currentTimeMillis();
            createdTime = start;
            currentQuery = sql;
            int ret = super.executeUpdate(sql, columnIndexes);
            statMetric.update(start);
            logEnd(sql, false, start);

            return ret;
        }

        public int executeUpdate(String sql, String[] columnNames) throws SQLException {
            logStart(sql, false);
            long start = System.currentTimeMillis();
            createdTime = start;
            currentQuery = sql;
            int ret = super.executeUpdate(sql, columnNames);
            statMetric.update(start);
            logEnd(sql, false, start);

            return ret;
        }

        /**
         * Single-argument form, with the same tracking as the overloads above.
         */
        public int executeUpdate(String sql) throws SQLException {
            logStart(sql, false);
            long start = System.currentTimeMillis();
            createdTime = start;
            currentQuery = sql;
            int ret = super.executeUpdate(sql);
            statMetric.update(start);
            logEnd(sql, false, start);

            return ret;
        }

        /**
         * Defers a select's timing until the caller is done with its rows. It joins the owning
         * statement's list on construction. Whichever comes first, its own close or the
         * statement's close, removes it and records the metric once.
         */
        protected class ResultSetWrapper extends DelegatingResultSet {
            String query;
            long start;

            public ResultSetWrapper(String query, ResultSet rs, long start) {
                super(rs);
                this.query = query;
                this.start = start;
                resultSets.add(this);
            }

            public void close() throws SQLException {
                // If the driver close throws, the wrapper stays listed and is counted when the
                // statement closes.
                super.close();
                // remove returns false when the statement has already notified and cleared this
                // wrapper, which keeps the metric from being updated twice.
                if (resultSets.remove(this))
                    notifyClosed();
            }

            /**
             * Measured from the start time taken just before executeQuery and logged on the select
             * logger.
             */
            void notifyClosed() {
                statMetric.update(start);
                logEnd(query, true, start);
            }
        }
    }

    /**
     * Adds prepared-statement tracking on top of SRStatement. The SQL is known at prepare time, so
     * the statement appears in active queries from construction. The parameterless execute calls
     * go straight to _prepStmt and use the prepared SQL as the logged text. The setters pass their
     * values straight through, except the two-argument setObject.
     */
    private class SRPreparedStatement extends SRStatement
            implements PreparedStatement {
        /**
         * The driver statement also handed to super, kept here with its PreparedStatement type for
         * the calls the base type lacks.
         */
        protected PreparedStatement _prepStmt;

        /**
         * Counts addBatch() calls; it is used only in the batchRepr label.
         */
        private int batchCount = 0;
        String prepSQL;

        public SRPreparedStatement(PreparedStatement stmt, String sql) {
            super(stmt);
            this._prepStmt = stmt;
            prepSQL = sql;
            // Set now so addQueries lists the statement before its first execution. createdTime
            // keeps the construction time, because the parameterless executes below do not change
            // it.
            currentQuery = sql;
        }

        protected ActiveQuery.StatementType getStatementType() {
            return ActiveQuery.StatementType.PreparedStatement;
        }

        /**
         * Leaves the inherited batch text alone; that text holds SQL-string batches only.
         */
        public void addBatch() throws SQLException {
            _prepStmt.addBatch();
            batchCount++;
        }

        /**
         * For example, with prepSQL INSERT INTO t VALUES (?) and three addBatch calls,
         * executeBatch logs INSERT INTO t VALUES (?) [Batch x3].
         */
        protected String batchRepr() {
            return prepSQL + " [Batch x" + batchCount + "]";
        }

        public void clearParameters() throws SQLException {
            _prepStmt.clearParameters();
        }

        /**
         * Same order as the base execute, with log, time, update and slow-query check. It uses the
         * prepared SQL and leaves createdTime and currentQuery unchanged.
         */
        public boolean execute() throws SQLException {
            logStart(currentQuery, false);
            long start = System.currentTimeMillis();
            boolean ret = _prepStmt.execute();
            statMetric.update(start);
            logEnd(currentQuery, false, start);

            return ret;
        }

        /**
         * Timing is again deferred to a ResultSetWrapper, which joins this statement's result-set
         * list.
         */
        public ResultSet executeQuery() throws SQLException {
            logStart(currentQuery, true);
            long start = System.currentTimeMillis();
            ResultSet ret = _prepStmt.executeQuery();
            return new ResultSetWrapper(currentQuery, ret, start);
        }

        /**
         * Logged and slow-checked on the update logger, timed from just before the driver call.
         */
        public int executeUpdate() throws SQLException {
            logStart(currentQuery, false);
            long start = System.currentTimeMillis();
            int ret = _prepStmt.executeUpdate();
            statMetric.update(start);
            logEnd(currentQuery, false, start);

            return ret;
        }

        public ResultSetMetaData getMetaData() throws SQLException {
            return _prepStmt.getMetaData();
        }

        public ParameterMetaData getParameterMetaData() throws SQLException {
            return _prepStmt.getParameterMetaData();
        }

        public void setArray(int i, Array x) throws SQLException {
            _prepStmt.setArray(i, x);
        }

        public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
            _prepStmt.setAsciiStream(parameterIndex, x, length);
        }

        public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
            _prepStmt.setBigDecimal(parameterIndex, x);
        }

        public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
            _prepStmt.setBinaryStream(parameterIndex, x, length);
        }

        public void setBlob(int i, Blob x) throws SQLException {
            _prepStmt.setBlob(i, x);
        }

        public void setBoolean(int parameterIndex, boolean x) throws SQLException {
            _prepStmt.setBoolean(parameterIndex, x);
        }

        public void setByte(int parameterIndex, byte x) throws SQLException {
            _prepStmt.setByte(parameterIndex, x);
        }

        public void setBytes(int parameterIndex, byte[] x) throws SQLException {
            _prepStmt.setBytes(parameterIndex, x);
        }

        public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
            _prepStmt.setCharacterStream(parameterIndex, reader, length);
        }

        public void setClob(int i, Clob x) throws SQLException {
            _prepStmt.setClob(i, x);
        }

        public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
            _prepStmt.setDate(parameterIndex, x, cal);
        }

        public void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
            _prepStmt.setDate(parameterIndex, x);
        }

        public void setDouble(int parameterIndex, double x) throws SQLException {
            _prepStmt.setDouble(parameterIndex, x);
        }

        public void setFloat(int parameterIndex, float x) throws SQLException {
            _prepStmt.setFloat(parameterIndex, x);
        }

        public void setInt(int parameterIndex, int x) throws SQLException {
            _prepStmt.setInt(parameterIndex, x);
        }

        public void setLong(int parameterIndex, long x) throws SQLException {
            _prepStmt.setLong(parameterIndex, x);
        }

        public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
            _prepStmt.setNull(paramIndex, sqlType, typeName);
        }

        public void setNull(int parameterIndex, int sqlType) throws SQLException {
            _prepStmt.setNull(parameterIndex, sqlType);
        }

        public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
            _prepStmt.setObject(parameterIndex, x, targetSqlType, scale);
        }

        public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
            _prepStmt.setObject(parameterIndex, x, targetSqlType);
        }

        /**
         * Only an object whose class is exactly java.util.Date is converted. java.sql.Date, Time
         * and Timestamp are subclasses, so they fail the getClass test and pass through unchanged.
         * For example, new java.util.Date(0) is bound as a Timestamp at the epoch, with the same
         * milliseconds. The overloads that take a target SQL type do no conversion.
         */
        public void setObject(int parameterIndex, Object x) throws SQLException {
            // plain java.util.Date values are bound as timestamps
            if (x != null && x.getClass() == java.util.Date.class)
                _prepStmt.setTimestamp(parameterIndex, new Timestamp(((java.util.Date) x).getTime()));
            else
                _prepStmt.setObject(parameterIndex, x);
        }

        public void setRef(int i, Ref x) throws SQLException {
            _prepStmt.setRef(i, x);
        }

        public void setShort(int parameterIndex, short x) throws SQLException {
            _prepStmt.setShort(parameterIndex, x);
        }

        public void setString(int parameterIndex, String x) throws SQLException {
            _prepStmt.setString(parameterIndex, x);
        }

        public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
            _prepStmt.setTime(parameterIndex, x, cal);
        }

        public void setTime(int parameterIndex, Time x) throws SQLException {
            _prepStmt.setTime(parameterIndex, x);
        }

        public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
            _prepStmt.setTimestamp(parameterIndex, x, cal);
        }

        public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
            _prepStmt.setTimestamp(parameterIndex, x);
        }

        @SuppressWarnings("deprecation")
        public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
            _prepStmt.setUnicodeStream(parameterIndex, x, length);
        }

        public void setURL(int parameterIndex, URL x) throws SQLException {
            _prepStmt.setURL(parameterIndex, x);
        }

        public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
            _prepStmt.setAsciiStream(parameterIndex, x, length);
        }

        public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
            _prepStmt.setAsciiStream(parameterIndex, x);
        }

        public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
            _prepStmt.setBinaryStream(parameterIndex, x, length);
        }

        public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
            _prepStmt.setBinaryStream(parameterIndex, x);
        }

        public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
            _prepStmt.setBlob(parameterIndex, inputStream, length);
        }

        public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
            _prepStmt.setBlob(parameterIndex, inputStream);
        }

        public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
            _prepStmt.setCharacterStream(parameterIndex, reader, length);
        }

        public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
            _prepStmt.setCharacterStream(parameterIndex, reader);
        }

        public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
            _prepStmt.setClob(parameterIndex, reader, length);
        }

        public void setClob(int parameterIndex, Reader reader) throws SQLException {
            _prepStmt.setClob(parameterIndex, reader);
        }

        public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
            _prepStmt.setNCharacterStream(parameterIndex, value, length);
        }

        public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
            _prepStmt.setNCharacterStream(parameterIndex, value);
        }

        public void setNClob(int parameterIndex, NClob value) throws SQLException {
            _prepStmt.setNClob(parameterIndex, value);
        }

        public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
            _prepStmt.setNClob(parameterIndex, reader, length);
        }

        public void setNClob(int parameterIndex, Reader reader) throws SQLException {
            _prepStmt.setNClob(parameterIndex, reader);
        }

        public void setNString(int parameterIndex, String value) throws SQLException {
            _prepStmt.setNString(parameterIndex, value);
        }

        public void setRowId(int parameterIndex, RowId x) throws SQLException {
            _prepStmt.setRowId(parameterIndex, x);
        }

        public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
            _prepStmt.setSQLXML(parameterIndex, xmlObject);
        }
    }

    /**
     * Extends the prepared wrapper with the CallableStatement methods, all passed straight
     * through. Execution, logging and timing are inherited. Statements from prepareCall report
     * CallableStatement as their type in active queries.
     */
    private class SRCallableStatement extends SRPreparedStatement
            implements CallableStatement {
        /**
         * callableStmt is the same object as _prepStmt, held with its CallableStatement type for
         * the out-parameter getters and named setters.
         */
        @SuppressWarnings("hiding")
        protected CallableStatement callableStmt;

        public SRCallableStatement(CallableStatement stmt, String sql) {
            super(stmt, sql);
            this.callableStmt = stmt;
        }

        protected ActiveQuery.StatementType getStatementType() {
            return ActiveQuery.StatementType.CallableStatement;
        }

        public Array getArray(int i) throws SQLException {
            return callableStmt.getArray(i);
        }

        public Array getArray(String parameterName) throws SQLException {
            return callableStmt.getArray(parameterName);
        }

        @Deprecated
        public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
            return callableStmt.getBigDecimal(parameterIndex, scale);
        }

        public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
            return callableStmt.getBigDecimal(parameterIndex);
        }

        public BigDecimal getBigDecimal(String parameterName) throws SQLException {
            return callableStmt.getBigDecimal(parameterName);
        }

        public Blob getBlob(int i) throws SQLException {
            return callableStmt.getBlob(i);
        }

        public Blob getBlob(String parameterName) throws SQLException {
            return callableStmt.getBlob(parameterName);
        }

        public boolean getBoolean(int parameterIndex) throws SQLException {
            return callableStmt.getBoolean(parameterIndex);
        }

        public boolean getBoolean(String parameterName) throws SQLException {
            return callableStmt.getBoolean(parameterName);
        }

        public byte getByte(int parameterIndex) throws SQLException {
            return callableStmt.getByte(parameterIndex);
        }

        public byte getByte(String parameterName) throws SQLException {
            return callableStmt.getByte(parameterName);
        }

        public byte[] getBytes(int parameterIndex) throws SQLException {
            return callableStmt.getBytes(parameterIndex);
        }

        public byte[] getBytes(String parameterName) throws SQLException {
            return callableStmt.getBytes(parameterName);
        }

        public Clob getClob(int i) throws SQLException {
            return callableStmt.getClob(i);
        }

        public Clob getClob(String parameterName) throws SQLException {
            return callableStmt.getClob(parameterName);
        }

        public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
            return callableStmt.getDate(parameterIndex, cal);
        }

        public Date getDate(int parameterIndex) throws SQLException {
            return callableStmt.getDate(parameterIndex);
        }

        public Date getDate(String parameterName, Calendar cal) throws SQLException {
            return callableStmt.getDate(parameterName, cal);
        }

        public Date getDate(String parameterName) throws SQLException {
            return callableStmt.getDate(parameterName);
        }

        public double getDouble(int parameterIndex) throws SQLException {
            return callableStmt.getDouble(parameterIndex);
        }

        public double getDouble(String parameterName) throws SQLException {
            return callableStmt.getDouble(parameterName);
        }

        public float getFloat(int parameterIndex) throws SQLException {
            return callableStmt.getFloat(parameterIndex);
        }

        public float getFloat(String parameterName) throws SQLException {
            return callableStmt.getFloat(parameterName);
        }

        public int getInt(int parameterIndex) throws SQLException {
            return callableStmt.getInt(parameterIndex);
        }

        public int getInt(String parameterName) throws SQLException {
            return callableStmt.getInt(parameterName);
        }

        public long getLong(int parameterIndex) throws SQLException {
            return callableStmt.getLong(parameterIndex);
        }

        public long getLong(String parameterName) throws SQLException {
            return callableStmt.getLong(parameterName);
        }

        public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
            return callableStmt.getObject(i, map);
        }

        public Object getObject(int parameterIndex) throws SQLException {
            return callableStmt.getObject(parameterIndex);
        }

        public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
            return callableStmt.getObject(parameterName, map);
        }

        public Object getObject(String parameterName) throws SQLException {
            return callableStmt.getObject(parameterName);
        }

        public Ref getRef(int i) throws SQLException {
            return callableStmt.getRef(i);
        }

        public Ref getRef(String parameterName) throws SQLException {
            return callableStmt.getRef(parameterName);
        }

        public short getShort(int parameterIndex) throws SQLException {
            return callableStmt.getShort(parameterIndex);
        }

        public short getShort(String parameterName) throws SQLException {
            return callableStmt.getShort(parameterName);
        }

        public String getString(int parameterIndex) throws SQLException {
            return callableStmt.getString(parameterIndex);
        }

        public String getString(String parameterName) throws SQLException {
            return callableStmt.getString(parameterName);
        }

        public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
            return callableStmt.getTime(parameterIndex, cal);
        }

        public Time getTime(int parameterIndex) throws SQLException {
            return callableStmt.getTime(parameterIndex);
        }

        public Time getTime(String parameterName, Calendar cal) throws SQLException {
            return callableStmt.getTime(parameterName, cal);
        }

        public Time getTime(String parameterName) throws SQLException {
            return callableStmt.getTime(parameterName);
        }

        public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
            return callableStmt.getTimestamp(parameterIndex, cal);
        }

        public Timestamp getTimestamp(int parameterIndex) throws SQLException {
            return callableStmt.getTimestamp(parameterIndex);
        }

        public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
            return callableStmt.getTimestamp(parameterName, cal);
        }

        public Timestamp getTimestamp(String parameterName) throws SQLException {
            return callableStmt.getTimestamp(parameterName);
        }

        public URL getURL(int parameterIndex) throws SQLException {
            return callableStmt.getURL(parameterIndex);
        }

        public URL getURL(String parameterName) throws SQLException {
            return callableStmt.getURL(parameterName);
        }

        /**
         * Out parameters are registered on the driver statement directly, so the getters above
         * read them back from that same statement after execution.
         */
        public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
            callableStmt.registerOutParameter(parameterIndex, sqlType, scale);
        }

        public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException {
            callableStmt.registerOutParameter(paramIndex, sqlType, typeName);
        }

        public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
            callableStmt.registerOutParameter(parameterIndex, sqlType);
        }

        public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
            callableStmt.registerOutParameter(parameterName, sqlType, scale);
        }

        public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
            callableStmt.registerOutParameter(parameterName, sqlType, typeName);
        }

        public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
            callableStmt.registerOutParameter(parameterName, sqlType);
        }

        public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
            callableStmt.setAsciiStream(parameterName, x, length);
        }

        public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
            callableStmt.setBigDecimal(parameterName, x);
        }

        public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
            callableStmt.setBinaryStream(parameterName, x, length);
        }

        public void setBoolean(String parameterName, boolean x) throws SQLException {
            callableStmt.setBoolean(parameterName, x);
        }

        public void setByte(String parameterName, byte x) throws SQLException {
            callableStmt.setByte(parameterName, x);
        }

        public void setBytes(String parameterName, byte[] x) throws SQLException {
            callableStmt.setBytes(parameterName, x);
        }

        public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
            callableStmt.setCharacterStream(parameterName, reader, length);
        }

        public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
            callableStmt.setDate(parameterName, x, cal);
        }

        public void setDate(String parameterName, Date x) throws SQLException {
            callableStmt.setDate(parameterName, x);
        }

        public void setDouble(String parameterName, double x) throws SQLException {
            callableStmt.setDouble(parameterName, x);
        }

        public void setFloat(String parameterName, float x) throws SQLException {
            callableStmt.setFloat(parameterName, x);
        }

        public void setInt(String parameterName, int x) throws SQLException {
            callableStmt.setInt(parameterName, x);
        }

        public void setLong(String parameterName, long x) throws SQLException {
            callableStmt.setLong(parameterName, x);
        }

        public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
            callableStmt.setNull(parameterName, sqlType, typeName);
        }

        public void setNull(String parameterName, int sqlType) throws SQLException {
            callableStmt.setNull(parameterName, sqlType);
        }

        public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
            callableStmt.setObject(parameterName, x, targetSqlType, scale);
        }

        public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
            callableStmt.setObject(parameterName, x, targetSqlType);
        }

        /**
         * Named-parameter setObject passes values through unchanged; only the indexed two-argument
         * setObject inherited from SRPreparedStatement converts java.util.Date.
         */
        public void setObject(String parameterName, Object x) throws SQLException {
            callableStmt.setObject(parameterName, x);
        }

        public void setShort(String parameterName, short x) throws SQLException {
            callableStmt.setShort(parameterName, x);
        }

        public void setString(String parameterName, String x) throws SQLException {
            callableStmt.setString(parameterName, x);
        }

        public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
            callableStmt.setTime(parameterName, x, cal);
        }

        public void setTime(String parameterName, Time x) throws SQLException {
            callableStmt.setTime(parameterName, x);
        }

        public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
            callableStmt.setTimestamp(parameterName, x, cal);
        }

        public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
            callableStmt.setTimestamp(parameterName, x);
        }

        public void setURL(String parameterName, URL val) throws SQLException {
            callableStmt.setURL(parameterName, val);
        }

        /**
         * Reports on the last out-parameter read through the getters above, which all read from
         * this same driver statement.
         */
        public boolean wasNull() throws SQLException {
            return callableStmt.wasNull();
        }

        public Reader getCharacterStream(int parameterIndex) throws SQLException {
            return callableStmt.getCharacterStream(parameterIndex);
        }

        public Reader getCharacterStream(String parameterName) throws SQLException {
            return callableStmt.getCharacterStream(parameterName);
        }

        public Reader getNCharacterStream(int parameterIndex) throws SQLException {
            return callableStmt.getNCharacterStream(parameterIndex);
        }

        public Reader getNCharacterStream(String parameterName) throws SQLException {
            return callableStmt.getNCharacterStream(parameterName);
        }

        public NClob getNClob(int parameterIndex) throws SQLException {
            return callableStmt.getNClob(parameterIndex);
        }

        public NClob getNClob(String parameterName) throws SQLException {
            return callableStmt.getNClob(parameterName);
        }

        public String getNString(int parameterIndex) throws SQLException {
            return callableStmt.getNString(parameterIndex);
        }

        public String getNString(String parameterName) throws SQLException {
            return callableStmt.getNString(parameterName);
        }

        public RowId getRowId(int parameterIndex) throws SQLException {
            return callableStmt.getRowId(parameterIndex);
        }

        public RowId getRowId(String parameterName) throws SQLException {
            return callableStmt.getRowId(parameterName);
        }

        public SQLXML getSQLXML(int parameterIndex) throws SQLException {
            return callableStmt.getSQLXML(parameterIndex);
        }

        public SQLXML getSQLXML(String parameterName) throws SQLException {
            return callableStmt.getSQLXML(parameterName);
        }

        public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
            callableStmt.setAsciiStream(parameterName, x, length);
        }

        public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
            callableStmt.setAsciiStream(parameterName, x);
        }

        /**
         * Indexed setters redeclared here call callableStmt. That is the same object the inherited
         * versions use, so the behavior does not change.
         */
        public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
            callableStmt.setBigDecimal(parameterIndex, x);
        }

        public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
            callableStmt.setBinaryStream(parameterIndex, x, length);
        }

        public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
            callableStmt.setBinaryStream(parameterIndex, x, length);
        }

        public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
            callableStmt.setBinaryStream(parameterIndex, x);
        }

        public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
            callableStmt.setBinaryStream(parameterName, x, length);
        }

        public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
            callableStmt.setBinaryStream(parameterName, x);
        }

        public void setBlob(String parameterName, Blob x) throws SQLException {
            callableStmt.setBlob(parameterName, x);
        }

        public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
            callableStmt.setBlob(parameterName, inputStream, length);
        }

        public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
            callableStmt.setBlob(parameterName, inputStream);
        }

        public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
            callableStmt.setCharacterStream(parameterName, reader, length);
        }

        public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
            callableStmt.setCharacterStream(parameterName, reader);
        }

        public void setClob(String parameterName, Clob x) throws SQLException {
            callableStmt.setClob(parameterName, x);
        }

        public void setClob(String parameterName, Reader reader, long length) throws SQLException {
            callableStmt.setClob(parameterName, reader, length);
        }

        public void setClob(String parameterName, Reader reader) throws SQLException {
            callableStmt.setClob(parameterName, reader);
        }

        public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
            callableStmt.setNCharacterStream(parameterName, value, length);
        }

        public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
            callableStmt.setNCharacterStream(parameterName, value);
        }

        public void setNClob(String parameterName, NClob value) throws SQLException {
            callableStmt.setNClob(parameterName, value);
        }

        public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
            callableStmt.setNClob(parameterName, reader, length);
        }

        public void setNClob(String parameterName, Reader reader) throws SQLException {
            callableStmt.setNClob(parameterName, reader);
        }

        public void setNString(String parameterName, String value) throws SQLException {
            callableStmt.setNString(parameterName, value);
        }

        public void setRowId(String parameterName, RowId x) throws SQLException {
            callableStmt.setRowId(parameterName, x);
        }

        public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
            callableStmt.setSQLXML(parameterName, xmlObject);
        }

        public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
            return callableStmt.getObject(parameterIndex, type);
        }

        public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
            return callableStmt.getObject(parameterName, type);
        }
    }

    /**
     * NO_GENERATED_KEYS is routed to the one-argument prepare, so both paths yield the same
     * wrapper. Any other flag, such as RETURN_GENERATED_KEYS, is passed to the driver.
     */
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        if (autoGeneratedKeys == Statement.NO_GENERATED_KEYS) {
            return prepareStatement(sql);
        } else {
            return new SRPreparedStatement(_internalConnection.prepareStatement(sql, autoGeneratedKeys), sql);
        }
    }

    /**
     * Pairs with fetchGeneratedKey, which checks the same translator flag to decide how to read
     * the key.
     */
    public PreparedStatement prepareStatmentForGeneratedKeys(String sql) throws SQLException {
        // Request generated keys from the driver only when the translator supports returning them.
        if (getParentDatasource().getTranslator().isSupportsRGK())
            return prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        else
            return prepareStatement(sql);
    }

    /**
     * Key requests by column index or by column name are passed to the driver in every case,
     * unlike the flag form above.
     */
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return new SRPreparedStatement(_internalConnection.prepareStatement(sql, columnIndexes), sql);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return new SRPreparedStatement(_internalConnection.prepareStatement(sql, columnNames), sql);
    }

    /**
     * Every creation path wraps the driver statement. The wrapper's constructor registers it, so
     * it stays in the connection's list until closed.
     */
    public Statement createStatement() throws SQLException {
        return new SRStatement(_internalConnection.createStatement());
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return new SRStatement(_internalConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return new SRStatement(_internalConnection.createStatement(resultSetType, resultSetConcurrency));
    }

    public boolean getAutoCommit() throws SQLException {
        return _internalConnection.getAutoCommit();
    }

    public String getCatalog() throws SQLException {
        return _internalConnection.getCatalog();
    }

    public int getHoldability() throws SQLException {
        return _internalConnection.getHoldability();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return _internalConnection.getMetaData();
    }

    public int getTransactionIsolation() throws SQLException {
        return _internalConnection.getTransactionIsolation();
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        return _internalConnection.getTypeMap();
    }

    public SQLWarning getWarnings() throws SQLException {
        return _internalConnection.getWarnings();
    }

    public boolean isClosed() throws SQLException {
        return _internalConnection.isClosed();
    }

    public boolean isReadOnly() throws SQLException {
        return _internalConnection.isReadOnly();
    }

    public String nativeSQL(String sql) throws SQLException {
        return _internalConnection.nativeSQL(sql);
    }

    /**
     * Callable statements get the same tracking, and the call text shows in active queries from
     * construction.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return new SRCallableStatement(_internalConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return new SRCallableStatement(_internalConnection.prepareCall(sql, resultSetType, resultSetConcurrency), sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return new SRCallableStatement(_internalConnection.prepareCall(sql), sql);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        return new SRPreparedStatement(_internalConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return new SRPreparedStatement(_internalConnection.prepareStatement(sql, resultSetType, resultSetConcurrency), sql);
    }

    /**
     * The prepare used by every helper query method in this class, so all of their statements are
     * tracked.
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return new SRPreparedStatement(_internalConnection.prepareStatement(sql), sql);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        _internalConnection.releaseSavepoint(savepoint);
    }

    public void rollback() throws SQLException {
        _internalConnection.rollback();
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        _internalConnection.rollback(savepoint);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        _internalConnection.setAutoCommit(autoCommit);
    }

    public void setCatalog(String catalog) throws SQLException {
        _internalConnection.setCatalog(catalog);
    }

    public void setHoldability(int holdability) throws SQLException {
        _internalConnection.setHoldability(holdability);
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        _internalConnection.setReadOnly(readOnly);
    }

    public Savepoint setSavepoint() throws SQLException {
        return _internalConnection.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        return _internalConnection.setSavepoint(name);
    }

    public void setTransactionIsolation(int level) throws SQLException {
        _internalConnection.setTransactionIsolation(level);
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        _internalConnection.setTypeMap(map);
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        return _internalConnection.createArrayOf(typeName, elements);
    }

    public Blob createBlob() throws SQLException {
        return _internalConnection.createBlob();
    }

    public Clob createClob() throws SQLException {
        return _internalConnection.createClob();
    }

    public NClob createNClob() throws SQLException {
        return _internalConnection.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        return _internalConnection.createSQLXML();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        return _internalConnection.createStruct(typeName, attributes);
    }

    public Properties getClientInfo() throws SQLException {
        return _internalConnection.getClientInfo();
    }

    public String getClientInfo(String name) throws SQLException {
        return _internalConnection.getClientInfo(name);
    }

    /**
     * Asks the driver directly; no statement is created, so nothing is tracked or timed.
     */
    public boolean isValid(int timeout) throws SQLException {
        return _internalConnection.isValid(timeout);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        _internalConnection.setClientInfo(properties);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        _internalConnection.setClientInfo(name, value);
    }

    public void setSchema(String schema) throws SQLException {
        _internalConnection.setSchema(schema);
    }

    public String getSchema() throws SQLException {
        return _internalConnection.getSchema();
    }

    /**
     * Passed straight through. Unlike close, this does not notify the parent datasource, and
     * statements in the tracking list stay there until they are closed.
     */
    public void abort(Executor executor) throws SQLException {
        _internalConnection.abort(executor);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        _internalConnection.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException {
        return _internalConnection.getNetworkTimeout();
    }
}
