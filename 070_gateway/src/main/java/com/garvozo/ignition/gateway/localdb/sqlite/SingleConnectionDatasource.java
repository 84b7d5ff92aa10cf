/*
 * Wraps another DataSource so that at most one of its connections is handed out at a time.
 * getConnection waits up to MAX_WAIT milliseconds for the single semaphore permit, opens a
 * connection from the delegate and returns it inside a ProtectedConnection. Closing that wrapper
 * gives the permit back through releaseConnection. Callers must close every connection they get,
 * because until then each other call to getConnection waits and then fails. Apart from
 * getConnection and close, every call is passed unchanged to the delegate or the underlying
 * connection.
 */
package com.garvozo.ignition.gateway.localdb.sqlite;

import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.PrintWriter;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.log4j.LogManager;

/**
 * Allows only a single connection to be open at a given time from this pool.
 */
public class SingleConnectionDatasource implements DataSource {

    /**
     * Used as milliseconds in tryAcquire, so it is the longest time a second caller waits for the
     * permit before getting an SQLException.
     */
    private static final int MAX_WAIT = SystemProps.INTERNAL_DB_MAX_WAIT.getValue();

    /**
     * Shared by all wrappers from this instance; each new ProtectedConnection takes the next value
     * (1, 2, 3, ...) as its id for debug logging.
     */
    private final AtomicInteger counter = new AtomicInteger();
    LoggerEx log = new LoggerEx(LogManager.getLogger(getClass()));
    /**
     * The wrapped source; it opens every real connection, and the DataSource settings methods
     * below forward to it.
     */
    DataSource datasource;
    /**
     * Has one permit, which is the whole single-connection rule. getConnection takes the permit,
     * and it is given back only by releaseConnection or when the delegate fails to open a
     * connection.
     */
    Semaphore lock = new Semaphore(1);
    /**
     * The wrapper currently handed out; set on each successful getConnection and cleared when the
     * permit is released.
     */
    private ProtectedConnection lastConn;
    /**
     * Made new at each successful acquisition so that its stack trace records the caller that got
     * the connection. It is not cleared on release, so it always refers to the most recent
     * successful caller.
     */
    private Throwable lastSuccess;

    public SingleConnectionDatasource(DataSource delegate) {
        datasource = delegate;
    }

    /**
     * Example: thread A gets a connection and keeps it open; thread B then waits up to MAX_WAIT
     * ms. If A closes in time, B gets the permit and a new wrapper. Otherwise B logs A's captured
     * stack and throws. An interrupt during the wait leads to the same log-and-throw path as a
     * timeout.
     */
    @Override
    public Connection getConnection() throws SQLException {

        try {
            log.debug("Attempting to get connection.");
            if (lock.tryAcquire(MAX_WAIT, TimeUnit.MILLISECONDS)) {
                try {
                    // The connection is wrapped so that closing it runs releaseConnection;
                    // returning the raw delegate connection would leave the permit held forever.
                    lastConn = new ProtectedConnection(datasource.getConnection());
                    // Records this caller's stack so that a later timed-out caller can log who
                    // holds the connection.
                    lastSuccess = new Throwable();
                    return lastConn;
                } catch (Exception ex) {
                    // No connection exists to close if the delegate fails, so the permit is given
                    // back here; without this, every later call would time out.
                    lock.release();
                    throw ex;
                }
            }
        } catch (InterruptedException ignore) {
        }
        // Null only until the first success; before that, a timeout throws without logging a
        // holder's stack.
        if (lastSuccess != null) {
            log.error(String.format("The following stack successfully received a connection. A new attempt was blocked for over %d ms",
                    MAX_WAIT), lastSuccess);
        }
        throw new SQLException("Connection is locked. Datasource only allows one connection at a time. More information was logged to the gateway console.");
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // The credentials are ignored, and the call behaves exactly like the no-argument form,
        // under the same one-connection limit.
        return getConnection();

    }

    /**
     * Reached only from ProtectedConnection.close, and at most once per wrapper because of its
     * compareAndSet guard. A second release would raise the semaphore above one permit and allow
     * two connections at once.
     */
    protected void releaseConnection() {
        lastConn = null;
        lock.release();
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return datasource.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        datasource.setLogWriter(out);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return datasource.getLoginTimeout();
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        datasource.setLoginTimeout(seconds);
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return datasource.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Answers from the delegate, so unwrapping yields the delegate's objects rather than this
        // limiter.
        return datasource.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return datasource.isWrapperFor(iface);
    }

    /**
     * A non-static inner class, so each wrapper reaches counter, log and releaseConnection of the
     * datasource that created it. Every method except close forwards directly to the delegate
     * connection.
     */
    protected class ProtectedConnection implements Connection {

        /**
         * Records whether this wrapper has already given back its permit, so that repeated close
         * calls release it only once.
         */
        final AtomicBoolean closed = new AtomicBoolean(false);
        Connection internal;
        int id;

        public ProtectedConnection(Connection delegate) {
            internal = delegate;
            id = counter.incrementAndGet();
            log.debugf("SingleConnectionDS: Connection %d Created", id);
        }

        /**
         * The delegate is closed first, and the finally block returns the permit even if that
         * close throws. Only the first call flips closed and releases; later calls still close the
         * delegate again, then log an error with a new Exception to show where the repeat came
         * from.
         */
        @Override
        public void close() throws SQLException {
            try {
                internal.close();
            }
            finally {
                log.debugf("SingleConnectionDS: Closed id '%d'", id);
                if (closed.compareAndSet(false, true)) {
                    releaseConnection();
                }
                else {
                    log.error(
                        "ProtectedConnection closed multiple times. This is likely a bug, please report this error to IA support.",
                        new Exception());
                }
            }
        }

        @Override
        public Statement createStatement() throws SQLException {
            return internal.createStatement();
        }

        @Override
        public PreparedStatement prepareStatement(String sql) throws SQLException {
            return internal.prepareStatement(sql);
        }

        @Override
        public CallableStatement prepareCall(String sql) throws SQLException {
            return internal.prepareCall(sql);
        }

        @Override
        public String nativeSQL(String sql) throws SQLException {
            return internal.nativeSQL(sql);
        }

        @Override
        public boolean getAutoCommit() throws SQLException {
            return internal.getAutoCommit();
        }

        @Override
        public void setAutoCommit(boolean autoCommit) throws SQLException {
            internal.setAutoCommit(autoCommit);
        }

        @Override
        public void commit() throws SQLException {
            internal.commit();
        }

        @Override
        public void rollback() throws SQLException {
            internal.rollback();
        }

        @Override
        public boolean isClosed() throws SQLException {
            // Reports the delegate's state, not the closed flag of this wrapper.
            return internal.isClosed();
        }

        @Override
        public DatabaseMetaData getMetaData() throws SQLException {
            return internal.getMetaData();
        }

        @Override
        public boolean isReadOnly() throws SQLException {
            return internal.isReadOnly();
        }

        @Override
        public void setReadOnly(boolean readOnly) throws SQLException {
            internal.setReadOnly(readOnly);
        }

        @Override
        public String getCatalog() throws SQLException {
            return internal.getCatalog();
        }

        @Override
        public void setCatalog(String catalog) throws SQLException {
            internal.setCatalog(catalog);
        }

        @Override
        public int getTransactionIsolation() throws SQLException {
            return internal.getTransactionIsolation();
        }

        @Override
        public void setTransactionIsolation(int level) throws SQLException {
            internal.setTransactionIsolation(level);
        }

        @Override
        public SQLWarning getWarnings() throws SQLException {
            return internal.getWarnings();
        }

        @Override
        public void clearWarnings() throws SQLException {
            internal.clearWarnings();
        }

        @Override
        public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
            return internal.createStatement(resultSetType, resultSetConcurrency);
        }

        @Override
        public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
            return internal.prepareStatement(sql, resultSetType, resultSetConcurrency);
        }

        @Override
        public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
            return internal.prepareCall(sql, resultSetType, resultSetConcurrency);
        }

        @Override
        public Map<String, Class<?>> getTypeMap() throws SQLException {
            return internal.getTypeMap();
        }

        @Override
        public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
            internal.setTypeMap(map);
        }

        @Override
        public int getHoldability() throws SQLException {
            return internal.getHoldability();
        }

        @Override
        public void setHoldability(int holdability) throws SQLException {
            internal.setHoldability(holdability);
        }

        @Override
        public Savepoint setSavepoint() throws SQLException {
            return internal.setSavepoint();
        }

        @Override
        public Savepoint setSavepoint(String name) throws SQLException {
            return internal.setSavepoint(name);
        }

        @Override
        public void rollback(Savepoint savepoint) throws SQLException {
            internal.rollback(savepoint);
        }

        @Override
        public void releaseSavepoint(Savepoint savepoint) throws SQLException {
            internal.releaseSavepoint(savepoint);
        }

        @Override
        public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
            return internal.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
        }

        @Override
        public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
            return internal.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        }

        @Override
        public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
            return internal.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        }

        @Override
        public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
            return internal.prepareStatement(sql, autoGeneratedKeys);
        }

        @Override
        public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
            return internal.prepareStatement(sql, columnIndexes);
        }

        @Override
        public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
            return internal.prepareStatement(sql, columnNames);
        }

        @Override
        public Clob createClob() throws SQLException {
            return internal.createClob();
        }

        @Override
        public Blob createBlob() throws SQLException {
            return internal.createBlob();
        }

        @Override
        public NClob createNClob() throws SQLException {
            return internal.createNClob();
        }

        @Override
        public SQLXML createSQLXML() throws SQLException {
            return internal.createSQLXML();
        }

        /**
         * Forwarded as is; a validity check does not touch the permit.
         */
        @Override
        public boolean isValid(int timeout) throws SQLException {
            return internal.isValid(timeout);
        }

        @Override
        public void setClientInfo(String name, String value) throws SQLClientInfoException {
            internal.setClientInfo(name, value);
        }

        @Override
        public String getClientInfo(String name) throws SQLException {
            return internal.getClientInfo(name);
        }

        @Override
        public Properties getClientInfo() throws SQLException {
            return internal.getClientInfo();
        }

        @Override
        public void setClientInfo(Properties properties) throws SQLClientInfoException {
            internal.setClientInfo(properties);
        }

        @Override
        public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
            return internal.createArrayOf(typeName, elements);
        }

        @Override
        public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
            return internal.createStruct(typeName, attributes);
        }

        @Override
        public String getSchema() throws SQLException {
            return internal.getSchema();
        }

        @Override
        public void setSchema(String schema) throws SQLException {
            internal.setSchema(schema);
        }

        @Override
        public void abort(Executor executor) throws SQLException {
            // Passes straight to the delegate; the permit is given back only when close is called
            // on this wrapper.
            internal.abort(executor);
        }

        @Override
        public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
            internal.setNetworkTimeout(executor, milliseconds);
        }

        @Override
        public int getNetworkTimeout() throws SQLException {
            return internal.getNetworkTimeout();
        }

        @Override
        public <T> T unwrap(Class<T> iface) throws SQLException {
            // Returns whatever the delegate connection unwraps to; closing such an unwrapped
            // object does not go through this wrapper's close, so it does not release the permit.
            return internal.unwrap(iface);
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return internal.isWrapperFor(iface);
        }

    }
}
