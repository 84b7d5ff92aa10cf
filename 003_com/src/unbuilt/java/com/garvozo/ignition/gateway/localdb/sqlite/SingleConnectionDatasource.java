/*
 * Wraps another DataSource so that at most one connection from it is open at a time, using a
 * semaphore with a single permit. getConnection waits up to MAX_WAIT ms for the permit, asks the
 * delegate for a connection and wraps it in a ProtectedConnection. The permit stays held until
 * that wrapper's close runs, which calls releaseConnection. Static fields keep a captured stack
 * from the last successful caller, so a later caller that times out can log who held the
 * connection. Every other Connection and DataSource method passes straight to the delegate, so
 * each returned connection must be closed or later callers fail.
 */
package com.garvozo.ignition.gateway.localdb.sqlite;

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

public class SingleConnectionDatasource implements DataSource {

    /**
     * Integer.getInteger reads the system property and falls back to 30000 ms when it is absent or
     * not a valid integer.
     */
    private static final int MAX_WAIT = Integer.getInteger("ignition.internalDbMaxWait", 30000);

    /**
     * Static, so shared by every instance of this class rather than tied to one semaphore; it is
     * set on acquire and cleared on release.
     */
    private volatile static ProtectedConnection lastConn;
    /**
     * Holds a Throwable that is never thrown; it exists only for the stack trace captured when it
     * was created, which the timeout path logs.
     */
    private volatile static Throwable lastSuccess;
    /**
     * Static counter shared by all instances, used only to number wrappers in debug logs; the
     * first wrapper gets id 1.
     */
    private static AtomicInteger COUNTER = new AtomicInteger();

    /**
     * Per-instance logger; the wrapper class uses it through the outer instance.
     */
    LoggerEx log = new LoggerEx(LogManager.getLogger(getClass()));
    DataSource datasource;
    /**
     * One permit, so only one ProtectedConnection from this instance can be open; it is taken in
     * getConnection and given back in releaseConnection or on a failed open.
     */
    Semaphore lock = new Semaphore(1);

    /**
     * A null delegate is accepted here; the first getConnection then throws NullPointerException
     * after giving the permit back.
     */
    public SingleConnectionDatasource(DataSource delegate) {
        this.datasource = delegate;
    }

    @Override
    public Connection getConnection() throws SQLException {

        // The wait can be interrupted; an interruption ends up at the same SQLException as a
        // timeout.
        try {

            // tryAcquire below returns false after MAX_WAIT ms without a permit, for example 30000
            // ms by default, and control falls through to the error path.
            log.debug("Attempting to get connection.");
            // acquire lock to make sure we can retrieve a connection
            if (lock.tryAcquire(MAX_WAIT, TimeUnit.MILLISECONDS)) {

                // On success the permit is kept after returning; only the wrapper's close gives it
                // back.
                try {

                    // The wrapper is what ties the permit to the connection's lifetime; the raw
                    // delegate connection is never handed out from here.
                    lastConn = new ProtectedConnection(datasource.getConnection());
                    // Creating a Throwable fills in the current thread's stack, recording where
                    // the connection was taken.
                    lastSuccess = new Throwable();

                    return lastConn;

                } catch (Exception ex) {
                    // No wrapper exists when the delegate throws, so nothing would release the
                    // permit later; without this every following call would time out.
                    lock.release();
                    // Rethrown unchanged; Java's precise rethrow lets only SQLException or
                    // unchecked exceptions pass here, which matches the method's throws clause.
                    throw ex;
                }
            }

        } catch (InterruptedException e) {}

        // Reached on timeout or interruption; lastSuccess is null only when no connection has been
        // obtained since the class loaded, and then nothing extra is logged.
        if (lastSuccess != null) {
            // With the default MAX_WAIT the message reads "blocked for over 30000 ms".
            String msg = String.format(
                "The following stack successfully received a connection. A new attempt was " +
                "blocked for over %d ms", MAX_WAIT);
            // Logs the stored stack of the last successful caller, not the stack of the current
            // caller.
            log.error(msg, lastSuccess);
        }

        // Thrown for both timeout and interruption, so callers cannot tell the two apart from the
        // exception.
        throw new SQLException(
            "Connection is locked. Datasource only allows one connection at a time. " +
            "More information was logged to the gateway console.");
    }

    /**
     * Username and password are ignored; the call goes through the same single-permit path.
     */
    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return getConnection();
    }

    /**
     * Called from ProtectedConnection.close at most once per wrapper, guarded by its closed flag.
     */
    protected void releaseConnection() {
        lastConn = null;
        lock.release();
    }

    /**
     * An inner, non-static class so it can reach the outer instance's log and releaseConnection;
     * only close adds behavior, every other method passes through.
     */
    protected class ProtectedConnection implements Connection {

        /**
         * Set only by close, and only once; isClosed below does not read it.
         */
        final AtomicBoolean closed = new AtomicBoolean(false);

        Connection internal;
        /**
         * Taken from the shared COUNTER at construction and used only in log messages.
         */
        int id;

        public ProtectedConnection(Connection delegate) {
            this.internal = delegate;
            id = COUNTER.incrementAndGet();
            log.debugf("SingleConnectionDS: Connection %d Created", id);
        }

        @Override
        public void close() throws SQLException {
            // The finally block releases the permit even when the delegate's close throws; that
            // exception still propagates afterwards.
            try {
                internal.close();
            } finally {
                log.debugf("SingleConnectionDS: Closed id '%d'", id);
                // compareAndSet succeeds for only the first closer, even with concurrent calls, so
                // a repeated close never adds a second permit and lets two connections be open at
                // once.
                if (closed.compareAndSet(false, true)) {
                    releaseConnection();
                } else {
                    // Later closes only log, with a new Exception to record the calling stack; the
                    // delegate's close has still been called again above.
                    log.error("ProtectedConnection closed multiple times. This is likely a bug, " +
                        "please report this error to IA support.", new Exception());
                }
            }
        }

        //
        //
        //
        //
        // DELEGATED METHODS
        //
        //
        //
        //

        @Override
        public Statement createStatement() throws SQLException {
            // Statements and other objects come straight from the delegate and are not wrapped, so
            // closing them never affects the permit.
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
            // Reports the delegate's state, not the wrapper's closed flag.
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

        /**
         * Goes straight to the delegate; it does not set closed or return the permit, which only
         * close does.
         */
        @Override
        public void abort(Executor executor) throws SQLException {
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
            // Answered by the delegate alone, so the wrapper's own type is not considered when
            // unwrapping.
            return internal.unwrap(iface);
        }

        @Override
        public boolean isWrapperFor(Class<?> iface) throws SQLException {
            return internal.isWrapperFor(iface);
        }
    }

    /**
     * The DataSource settings below pass straight to the wrapped datasource; this class keeps none
     * of its own.
     */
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
    public Logger getParentLogger()
        throws SQLFeatureNotSupportedException {
        return datasource.getParentLogger();
    }

    /**
     * As with the connection wrapper, unwrapping is answered only by the delegate datasource.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return datasource.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return datasource.isWrapperFor(iface);
    }
}
