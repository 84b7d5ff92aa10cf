/*
 * Builds a chain of pass-through JDBC wrappers: the data source wraps each connection it hands
 * out, each connection wraps the plain and prepared statements it creates, and those statements
 * report finished executions to hook methods that do nothing at this level. The three protected
 * wrap methods are where a subclass puts in its own classes. A counting subclass overrides the
 * data source's wrap to return its own connection, and that connection's wrap returns its own
 * statement. Only execute and executeUpdate calls that succeed reach a hook; queries, batches,
 * large updates, callable statements and transaction control pass through unobserved. No wrapper
 * keeps any state besides the object it wraps.
 */
package com.garvozo.ignition.gateway.localdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * A {@link DataSource} that hands out wrapped connections of another data source. Every call is
 * passed to the wrapped object; subclasses wrap the connections, and through them the statements,
 * in their own classes to observe what runs on them, for example to count updates.
 */
public class DelegatingDataSource implements DataSource {

    /**
     * Gets every call of this class, both the passed-through ones and the connection requests
     * whose results are wrapped; being protected, it lets subclasses reach the underlying source
     * directly.
     */
    protected final DataSource delegateDatasource;

    /**
     * No null check is made here, so a null delegate shows up as a NullPointerException at the
     * first forwarded call rather than at construction.
     */
    public DelegatingDataSource(DataSource delegateDatasource) {
        this.delegateDatasource = delegateDatasource;
    }

    /**
     * Wraps each connection handed out by this data source.
     */
    protected Connection wrap(Connection con) {
        // Makes a new wrapper on every call, so two getConnection calls give two distinct wrapper
        // objects even if the underlying source returns the same physical connection. Subclasses
        // override this to return their own DelegatingConnection subclass and must pass con
        // through, since it is the wrapper's only link to the real connection.
        return new DelegatingConnection(con);
    }

    /**
     * The delegate connection is obtained first and only then wrapped, so if the delegate throws
     * SQLException no wrapper is made and the exception reaches the caller unchanged.
     */
    @Override
    public java.sql.Connection getConnection() throws java.sql.SQLException {
        return wrap(delegateDatasource.getConnection());
    }

    /**
     * The user name and password go to the delegate as given, and the result is wrapped just as in
     * the no-argument form, so credentials do not change which hooks fire on the connection's
     * statements.
     */
    @Override
    public java.sql.Connection getConnection(java.lang.String arg0, java.lang.String arg1) throws java.sql.SQLException {
        return wrap(delegateDatasource.getConnection(arg0, arg1));
    }

    /**
     * The log writer and login timeout live only on the delegate, and this wrapper stores neither,
     * so reading them back returns whatever the delegate holds.
     */
    @Override
    public java.io.PrintWriter getLogWriter() throws java.sql.SQLException {
        return delegateDatasource.getLogWriter();
    }

    @Override
    public void setLogWriter(java.io.PrintWriter arg0) throws java.sql.SQLException {
        delegateDatasource.setLogWriter(arg0);
    }

    /**
     * The value is not checked here; under the DataSource contract zero means the system default
     * or no timeout, and the delegate alone decides how to treat it.
     */
    @Override
    public void setLoginTimeout(int arg0) throws java.sql.SQLException {
        delegateDatasource.setLoginTimeout(arg0);
    }

    @Override
    public int getLoginTimeout() throws java.sql.SQLException {
        return delegateDatasource.getLoginTimeout();
    }

    /**
     * Connections built through the returned builder come straight from the delegate's builder and
     * never pass through wrap, so statements made on them reach none of the hooks.
     */
    @Override
    public java.sql.ConnectionBuilder createConnectionBuilder() throws java.sql.SQLException {
        return delegateDatasource.createConnectionBuilder();
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        return delegateDatasource.getParentLogger();
    }

    @Override
    public java.sql.ShardingKeyBuilder createShardingKeyBuilder() throws java.sql.SQLException {
        return delegateDatasource.createShardingKeyBuilder();
    }

    /**
     * Both unwrap and isWrapperFor consult only the delegate, so asking for this wrapper's own
     * class gets whatever answer the wrapped source gives, not this object.
     */
    @Override
    public <T> T unwrap(java.lang.Class<T> arg0) throws java.sql.SQLException {
        return delegateDatasource.unwrap(arg0);
    }

    @Override
    public boolean isWrapperFor(java.lang.Class<?> arg0) throws java.sql.SQLException {
        return delegateDatasource.isWrapperFor(arg0);
    }

    /**
     * A connection that passes every call to another connection, and wraps the statements it
     * creates.
     */
    public static class DelegatingConnection implements Connection {

        /**
         * The connection that every call is forwarded to; statements are created on it, not on the
         * wrapper, and only afterwards wrapped.
         */
        protected final Connection delegateConnection;

        /**
         * As with the data source, a null connection is accepted here and fails with
         * NullPointerException at the first forwarded call.
         */
        public DelegatingConnection(Connection delegateConnection) {
            this.delegateConnection = delegateConnection;
        }

        /**
         * Java picks between the two wrap overloads at compile time by the argument's static type:
         * createStatement results land here, prepareStatement results in the overload below. A
         * subclass that overrides only this one still gets prepared statements wrapped as plain
         * DelegatingPreparedStatement, without its own hooks.
         */
        protected Statement wrap(Statement stmt) {
            return new DelegatingStatement(stmt);
        }

        /**
         * Because DelegatingPreparedStatement extends DelegatingStatement, a statement wrapped
         * here fires the SQL-string hooks through its inherited execute and executeUpdate forms
         * that take SQL, and the prepared hooks through the no-argument forms.
         */
        protected PreparedStatement wrap(PreparedStatement stmt) {
            return new DelegatingPreparedStatement(stmt);
        }

        @Override
        public java.sql.Statement createStatement() throws java.sql.SQLException {
            // The delegate's statement is wrapped before the caller sees it, so every execute and
            // executeUpdate made through the returned object reaches the hooks.
            return wrap(delegateConnection.createStatement());
        }

        /**
         * The SQL text goes only to the delegate; the prepared wrapper does not keep it, which is
         * why the prepared hooks receive no SQL.
         */
        @Override
        public java.sql.PreparedStatement prepareStatement(java.lang.String arg0) throws java.sql.SQLException {
            return wrap(delegateConnection.prepareStatement(arg0));
        }

        /**
         * Callable statements come back from the delegate unwrapped here and in the other two
         * prepareCall overloads, so stored-procedure calls never reach any hook.
         */
        @Override
        public java.sql.CallableStatement prepareCall(java.lang.String arg0) throws java.sql.SQLException {
            return delegateConnection.prepareCall(arg0);
        }

        @Override
        public java.lang.String nativeSQL(java.lang.String arg0) throws java.sql.SQLException {
            return delegateConnection.nativeSQL(arg0);
        }

        @Override
        public void setAutoCommit(boolean arg0) throws java.sql.SQLException {
            // Transaction control passes straight through and is not reported. Hooks fire when a
            // statement executes, so a count kept by a subclass already includes rows whose
            // changes a later rollback undoes.
            delegateConnection.setAutoCommit(arg0);
        }

        @Override
        public boolean getAutoCommit() throws java.sql.SQLException {
            return delegateConnection.getAutoCommit();
        }

        @Override
        public void commit() throws java.sql.SQLException {
            delegateConnection.commit();
        }

        @Override
        public void rollback() throws java.sql.SQLException {
            delegateConnection.rollback();
        }

        @Override
        public void close() throws java.sql.SQLException {
            // Closing the wrapper closes only the delegate; the wrapper has no resources of its
            // own and no closed flag, so isClosed below reports the delegate's state.
            delegateConnection.close();
        }

        @Override
        public boolean isClosed() throws java.sql.SQLException {
            return delegateConnection.isClosed();
        }

        @Override
        public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
            // The metadata is the delegate's own object, so the connection it refers to is the
            // delegate and not this wrapper; statements created through that route are not
            // wrapped.
            return delegateConnection.getMetaData();
        }

        @Override
        public void setReadOnly(boolean arg0) throws java.sql.SQLException {
            delegateConnection.setReadOnly(arg0);
        }

        @Override
        public boolean isReadOnly() throws java.sql.SQLException {
            return delegateConnection.isReadOnly();
        }

        @Override
        public void setCatalog(java.lang.String arg0) throws java.sql.SQLException {
            delegateConnection.setCatalog(arg0);
        }

        @Override
        public java.lang.String getCatalog() throws java.sql.SQLException {
            return delegateConnection.getCatalog();
        }

        @Override
        public void setTransactionIsolation(int arg0) throws java.sql.SQLException {
            // The level is one of the Connection TRANSACTION_ constants; no check is made here, so
            // an unsupported level is rejected, if at all, by the delegate.
            delegateConnection.setTransactionIsolation(arg0);
        }

        @Override
        public int getTransactionIsolation() throws java.sql.SQLException {
            return delegateConnection.getTransactionIsolation();
        }

        @Override
        public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
            return delegateConnection.getWarnings();
        }

        @Override
        public void clearWarnings() throws java.sql.SQLException {
            delegateConnection.clearWarnings();
        }

        @Override
        public java.sql.Statement createStatement(int arg0, int arg1) throws java.sql.SQLException {
            // The result-set type and concurrency go to the delegate in the same order; the
            // wrapped result behaves like the no-argument form, hooks included.
            return wrap(delegateConnection.createStatement(arg0, arg1));
        }

        @Override
        public java.sql.PreparedStatement prepareStatement(java.lang.String arg0, int arg1, int arg2) throws java.sql.SQLException {
            // As in the one-argument form, the returned prepared statement is wrapped, so its
            // executions reach the prepared hooks whatever result-set options were asked for.
            return wrap(delegateConnection.prepareStatement(arg0, arg1, arg2));
        }

        @Override
        public java.sql.CallableStatement prepareCall(java.lang.String arg0, int arg1, int arg2) throws java.sql.SQLException {
            return delegateConnection.prepareCall(arg0, arg1, arg2);
        }

        @Override
        public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws java.sql.SQLException {
            return delegateConnection.getTypeMap();
        }

        @Override
        public void setTypeMap(java.util.Map<java.lang.String, java.lang.Class<?>> arg0) throws java.sql.SQLException {
            delegateConnection.setTypeMap(arg0);
        }

        @Override
        public void setHoldability(int arg0) throws java.sql.SQLException {
            delegateConnection.setHoldability(arg0);
        }

        @Override
        public int getHoldability() throws java.sql.SQLException {
            return delegateConnection.getHoldability();
        }

        @Override
        public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
            // The savepoint is the delegate's own object and is handed back to it unchanged by
            // rollback and releaseSavepoint below; rolling back to it is not reported to any hook,
            // even when it undoes counted updates.
            return delegateConnection.setSavepoint();
        }

        @Override
        public java.sql.Savepoint setSavepoint(java.lang.String arg0) throws java.sql.SQLException {
            return delegateConnection.setSavepoint(arg0);
        }

        @Override
        public void rollback(java.sql.Savepoint arg0) throws java.sql.SQLException {
            delegateConnection.rollback(arg0);
        }

        @Override
        public void releaseSavepoint(java.sql.Savepoint arg0) throws java.sql.SQLException {
            delegateConnection.releaseSavepoint(arg0);
        }

        @Override
        public java.sql.Statement createStatement(int arg0, int arg1, int arg2) throws java.sql.SQLException {
            // The third argument is the holdability; like the two-argument form, the result is
            // wrapped so its executions stay observable.
            return wrap(delegateConnection.createStatement(arg0, arg1, arg2));
        }

        @Override
        public java.sql.PreparedStatement prepareStatement(java.lang.String arg0, int arg1, int arg2, int arg3) throws java.sql.SQLException {
            return wrap(delegateConnection.prepareStatement(arg0, arg1, arg2, arg3));
        }

        @Override
        public java.sql.CallableStatement prepareCall(java.lang.String arg0, int arg1, int arg2, int arg3) throws java.sql.SQLException {
            return delegateConnection.prepareCall(arg0, arg1, arg2, arg3);
        }

        @Override
        public java.sql.PreparedStatement prepareStatement(java.lang.String arg0, int arg1) throws java.sql.SQLException {
            // The int is the generated-keys flag; keys are later read with getGeneratedKeys on the
            // statement, which passes through and returns the delegate's result set unwrapped.
            return wrap(delegateConnection.prepareStatement(arg0, arg1));
        }

        @Override
        public java.sql.PreparedStatement prepareStatement(java.lang.String arg0, int[] arg1) throws java.sql.SQLException {
            // The column indexes here, and the column names in the next overload, only tell the
            // delegate which generated keys to keep; the result is wrapped the same way as every
            // other prepareStatement form.
            return wrap(delegateConnection.prepareStatement(arg0, arg1));
        }

        @Override
        public java.sql.PreparedStatement prepareStatement(java.lang.String arg0, java.lang.String[] arg1) throws java.sql.SQLException {
            return wrap(delegateConnection.prepareStatement(arg0, arg1));
        }

        @Override
        public java.sql.Clob createClob() throws java.sql.SQLException {
            return delegateConnection.createClob();
        }

        @Override
        public java.sql.Blob createBlob() throws java.sql.SQLException {
            return delegateConnection.createBlob();
        }

        @Override
        public java.sql.NClob createNClob() throws java.sql.SQLException {
            return delegateConnection.createNClob();
        }

        @Override
        public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
            return delegateConnection.createSQLXML();
        }

        @Override
        public boolean isValid(int arg0) throws java.sql.SQLException {
            // The timeout in seconds goes to the delegate unchanged, and the wrapper adds no check
            // of its own, so validity is exactly what the delegate reports.
            return delegateConnection.isValid(arg0);
        }

        @Override
        public void setClientInfo(java.lang.String arg0, java.lang.String arg1) throws java.sql.SQLClientInfoException {
            // Both setClientInfo forms keep the narrower SQLClientInfoException of the interface,
            // so a failure from the delegate reaches the caller with its per-property details
            // intact.
            delegateConnection.setClientInfo(arg0, arg1);
        }

        @Override
        public void setClientInfo(java.util.Properties arg0) throws java.sql.SQLClientInfoException {
            delegateConnection.setClientInfo(arg0);
        }

        @Override
        public java.lang.String getClientInfo(java.lang.String arg0) throws java.sql.SQLException {
            return delegateConnection.getClientInfo(arg0);
        }

        @Override
        public java.util.Properties getClientInfo() throws java.sql.SQLException {
            return delegateConnection.getClientInfo();
        }

        @Override
        public java.sql.Array createArrayOf(java.lang.String arg0, java.lang.Object[] arg1) throws java.sql.SQLException {
            return delegateConnection.createArrayOf(arg0, arg1);
        }

        @Override
        public java.sql.Struct createStruct(java.lang.String arg0, java.lang.Object[] arg1) throws java.sql.SQLException {
            return delegateConnection.createStruct(arg0, arg1);
        }

        @Override
        public void setSchema(java.lang.String arg0) throws java.sql.SQLException {
            delegateConnection.setSchema(arg0);
        }

        @Override
        public java.lang.String getSchema() throws java.sql.SQLException {
            return delegateConnection.getSchema();
        }

        @Override
        public void abort(java.util.concurrent.Executor arg0) throws java.sql.SQLException {
            // The abort runs on the delegate with the given executor; the wrapper is not told and
            // keeps forwarding later calls to the aborted connection.
            delegateConnection.abort(arg0);
        }

        @Override
        public void setNetworkTimeout(java.util.concurrent.Executor arg0, int arg1) throws java.sql.SQLException {
            delegateConnection.setNetworkTimeout(arg0, arg1);
        }

        @Override
        public int getNetworkTimeout() throws java.sql.SQLException {
            return delegateConnection.getNetworkTimeout();
        }

        @Override
        public void beginRequest() throws java.sql.SQLException {
            // Request boundaries are marked on the delegate only; no hook is called, so a subclass
            // cannot tell from the hooks which updates fell inside one request.
            delegateConnection.beginRequest();
        }

        @Override
        public void endRequest() throws java.sql.SQLException {
            delegateConnection.endRequest();
        }

        @Override
        public boolean setShardingKeyIfValid(java.sql.ShardingKey arg0, java.sql.ShardingKey arg1, int arg2) throws java.sql.SQLException {
            return delegateConnection.setShardingKeyIfValid(arg0, arg1, arg2);
        }

        @Override
        public boolean setShardingKeyIfValid(java.sql.ShardingKey arg0, int arg1) throws java.sql.SQLException {
            return delegateConnection.setShardingKeyIfValid(arg0, arg1);
        }

        @Override
        public void setShardingKey(java.sql.ShardingKey arg0, java.sql.ShardingKey arg1) throws java.sql.SQLException {
            delegateConnection.setShardingKey(arg0, arg1);
        }

        @Override
        public void setShardingKey(java.sql.ShardingKey arg0) throws java.sql.SQLException {
            delegateConnection.setShardingKey(arg0);
        }

        @Override
        public <T> T unwrap(java.lang.Class<T> arg0) throws java.sql.SQLException {
            // Like the data source's unwrap, this asks only the delegate, so the wrapper class
            // itself is never matched.
            return delegateConnection.unwrap(arg0);
        }

        @Override
        public boolean isWrapperFor(java.lang.Class<?> arg0) throws java.sql.SQLException {
            return delegateConnection.isWrapperFor(arg0);
        }

        /**
         * A statement that passes every call to another statement, and reports each execution
         * to the hooks {@link #onExecute} and {@link #onExecuteUpdate}, which do nothing here.
         */
        public static class DelegatingStatement implements Statement {

            /**
             * In a DelegatingPreparedStatement this holds the same object as
             * delegatePreparedStatement, so the inherited and the prepared methods all act on one
             * statement.
             */
            protected final Statement delegateStatement;

            /**
             * No null check; a null statement fails at the first forwarded call.
             */
            public DelegatingStatement(Statement delegateStatement) {
                this.delegateStatement = delegateStatement;
            }

            /**
             * Called after an {@code executeUpdate} with the SQL and the number of rows affected.
             */
            public void onExecuteUpdate(String sql, int affected) {
            }

            /**
             * Called after an {@code execute} with the SQL and whether it produced a result set.
             */
            protected void onExecute(String sql, boolean executed) {
            }

            @Override
            public java.sql.ResultSet executeQuery(java.lang.String arg0) throws java.sql.SQLException {
                return delegateStatement.executeQuery(arg0);
            }

            @Override
            public int executeUpdate(java.lang.String arg0) throws java.sql.SQLException {
                int affected = delegateStatement.executeUpdate(arg0);
                // Zero is reported too, as for an UPDATE that matches no rows or a statement that
                // returns nothing, so a counting hook must accept 0.
                onExecuteUpdate(arg0, affected);
                return affected;
            }

            @Override
            public void close() throws java.sql.SQLException {
                // Closing is not reported to any hook; the wrapper has no closed flag of its own
                // and leaves that to the delegate.
                delegateStatement.close();
            }

            @Override
            public int getMaxFieldSize() throws java.sql.SQLException {
                return delegateStatement.getMaxFieldSize();
            }

            @Override
            public void setMaxFieldSize(int arg0) throws java.sql.SQLException {
                delegateStatement.setMaxFieldSize(arg0);
            }

            @Override
            public int getMaxRows() throws java.sql.SQLException {
                return delegateStatement.getMaxRows();
            }

            @Override
            public void setMaxRows(int arg0) throws java.sql.SQLException {
                delegateStatement.setMaxRows(arg0);
            }

            @Override
            public void setEscapeProcessing(boolean arg0) throws java.sql.SQLException {
                delegateStatement.setEscapeProcessing(arg0);
            }

            @Override
            public int getQueryTimeout() throws java.sql.SQLException {
                return delegateStatement.getQueryTimeout();
            }

            @Override
            public void setQueryTimeout(int arg0) throws java.sql.SQLException {
                delegateStatement.setQueryTimeout(arg0);
            }

            @Override
            public void cancel() throws java.sql.SQLException {
                // The wrapper holds no state of its own, so a cancel sent from another thread
                // while an execute blocks needs no coordination here; if the interrupted execute
                // then throws, its hook is skipped.
                delegateStatement.cancel();
            }

            @Override
            public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
                return delegateStatement.getWarnings();
            }

            @Override
            public void clearWarnings() throws java.sql.SQLException {
                delegateStatement.clearWarnings();
            }

            @Override
            public void setCursorName(java.lang.String arg0) throws java.sql.SQLException {
                delegateStatement.setCursorName(arg0);
            }

            @Override
            public boolean execute(java.lang.String arg0) throws java.sql.SQLException {
                boolean result = delegateStatement.execute(arg0);
                onExecute(arg0, result);
                return result;
            }

            @Override
            public java.sql.ResultSet getResultSet() throws java.sql.SQLException {
                return delegateStatement.getResultSet();
            }

            @Override
            public int getUpdateCount() throws java.sql.SQLException {
                return delegateStatement.getUpdateCount();
            }

            @Override
            public boolean getMoreResults() throws java.sql.SQLException {
                return delegateStatement.getMoreResults();
            }

            @Override
            public void setFetchDirection(int arg0) throws java.sql.SQLException {
                delegateStatement.setFetchDirection(arg0);
            }

            @Override
            public int getFetchDirection() throws java.sql.SQLException {
                return delegateStatement.getFetchDirection();
            }

            @Override
            public void setFetchSize(int arg0) throws java.sql.SQLException {
                delegateStatement.setFetchSize(arg0);
            }

            @Override
            public int getFetchSize() throws java.sql.SQLException {
                return delegateStatement.getFetchSize();
            }

            @Override
            public int getResultSetConcurrency() throws java.sql.SQLException {
                return delegateStatement.getResultSetConcurrency();
            }

            @Override
            public int getResultSetType() throws java.sql.SQLException {
                return delegateStatement.getResultSetType();
            }

            @Override
            public void addBatch(java.lang.String arg0) throws java.sql.SQLException {
                delegateStatement.addBatch(arg0);
            }

            @Override
            public void clearBatch() throws java.sql.SQLException {
                delegateStatement.clearBatch();
            }

            @Override
            public int[] executeBatch() throws java.sql.SQLException {
                return delegateStatement.executeBatch();
            }

            @Override
            public java.sql.Connection getConnection() throws java.sql.SQLException {
                return delegateStatement.getConnection();
            }

            @Override
            public boolean getMoreResults(int arg0) throws java.sql.SQLException {
                return delegateStatement.getMoreResults(arg0);
            }

            @Override
            public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
                return delegateStatement.getGeneratedKeys();
            }

            @Override
            public int executeUpdate(java.lang.String arg0, int arg1) throws java.sql.SQLException {
                int affected = delegateStatement.executeUpdate(arg0, arg1);
                onExecuteUpdate(arg0, affected);
                return affected;
            }

            @Override
            public int executeUpdate(java.lang.String arg0, int[] arg1) throws java.sql.SQLException {
                int affected = delegateStatement.executeUpdate(arg0, arg1);
                onExecuteUpdate(arg0, affected);
                return affected;
            }

            @Override
            public int executeUpdate(java.lang.String arg0, java.lang.String[] arg1) throws java.sql.SQLException {
                int affected = delegateStatement.executeUpdate(arg0, arg1);
                onExecuteUpdate(arg0, affected);
                return affected;
            }

            @Override
            public boolean execute(java.lang.String arg0, int arg1) throws java.sql.SQLException {
                boolean result = delegateStatement.execute(arg0, arg1);
                onExecute(arg0, result);
                return result;
            }

            @Override
            public boolean execute(java.lang.String arg0, int[] arg1) throws java.sql.SQLException {
                boolean result = delegateStatement.execute(arg0, arg1);
                onExecute(arg0, result);
                return result;
            }

            @Override
            public boolean execute(java.lang.String arg0, java.lang.String[] arg1) throws java.sql.SQLException {
                boolean result = delegateStatement.execute(arg0, arg1);
                onExecute(arg0, result);
                return result;
            }

            @Override
            public int getResultSetHoldability() throws java.sql.SQLException {
                return delegateStatement.getResultSetHoldability();
            }

            @Override
            public boolean isClosed() throws java.sql.SQLException {
                return delegateStatement.isClosed();
            }

            @Override
            public void setPoolable(boolean arg0) throws java.sql.SQLException {
                delegateStatement.setPoolable(arg0);
            }

            @Override
            public boolean isPoolable() throws java.sql.SQLException {
                return delegateStatement.isPoolable();
            }

            @Override
            public void closeOnCompletion() throws java.sql.SQLException {
                delegateStatement.closeOnCompletion();
            }

            @Override
            public boolean isCloseOnCompletion() throws java.sql.SQLException {
                return delegateStatement.isCloseOnCompletion();
            }

            @Override
            public long getLargeUpdateCount() throws java.sql.SQLException {
                return delegateStatement.getLargeUpdateCount();
            }

            @Override
            public void setLargeMaxRows(long arg0) throws java.sql.SQLException {
                delegateStatement.setLargeMaxRows(arg0);
            }

            @Override
            public long getLargeMaxRows() throws java.sql.SQLException {
                return delegateStatement.getLargeMaxRows();
            }

            @Override
            public long[] executeLargeBatch() throws java.sql.SQLException {
                return delegateStatement.executeLargeBatch();
            }

            @Override
            public long executeLargeUpdate(java.lang.String arg0) throws java.sql.SQLException {
                return delegateStatement.executeLargeUpdate(arg0);
            }

            @Override
            public long executeLargeUpdate(java.lang.String arg0, int arg1) throws java.sql.SQLException {
                return delegateStatement.executeLargeUpdate(arg0, arg1);
            }

            @Override
            public long executeLargeUpdate(java.lang.String arg0, int[] arg1) throws java.sql.SQLException {
                return delegateStatement.executeLargeUpdate(arg0, arg1);
            }

            @Override
            public long executeLargeUpdate(java.lang.String arg0, java.lang.String[] arg1) throws java.sql.SQLException {
                return delegateStatement.executeLargeUpdate(arg0, arg1);
            }

            @Override
            public java.lang.String enquoteLiteral(java.lang.String arg0) throws java.sql.SQLException {
                return delegateStatement.enquoteLiteral(arg0);
            }

            @Override
            public java.lang.String enquoteIdentifier(java.lang.String arg0, boolean arg1) throws java.sql.SQLException {
                return delegateStatement.enquoteIdentifier(arg0, arg1);
            }

            @Override
            public boolean isSimpleIdentifier(java.lang.String arg0) throws java.sql.SQLException {
                return delegateStatement.isSimpleIdentifier(arg0);
            }

            @Override
            public java.lang.String enquoteNCharLiteral(java.lang.String arg0) throws java.sql.SQLException {
                return delegateStatement.enquoteNCharLiteral(arg0);
            }

            @Override
            public <T> T unwrap(java.lang.Class<T> arg0) throws java.sql.SQLException {
                return delegateStatement.unwrap(arg0);
            }

            @Override
            public boolean isWrapperFor(java.lang.Class<?> arg0) throws java.sql.SQLException {
                return delegateStatement.isWrapperFor(arg0);
            }
        }

        /**
         * A prepared statement that passes every call to another one. Besides the hooks of
         * {@link DelegatingStatement}, it reports executions of the prepared SQL to
         * {@link #onExecutePrepared} and {@link #onExecutePreparedUpdate}.
         */
        public static class DelegatingPreparedStatement extends DelegatingStatement implements PreparedStatement {

            protected final PreparedStatement delegatePreparedStatement;

            public DelegatingPreparedStatement(PreparedStatement delegatePreparedStatement) {
                // Java requires the super call first; it stores the statement as the plain
                // delegate, so the inherited methods that take SQL run on the same prepared
                // statement.
                super(delegatePreparedStatement);
                this.delegatePreparedStatement = delegatePreparedStatement;
            }

            /**
             * Called after {@link #executeUpdate()} with the number of rows affected.
             */
            protected void onExecutePreparedUpdate(int affected) {
            }

            /**
             * Called after {@link #execute()} with whether it produced a result set.
             */
            protected void onExecutePrepared(boolean executed) {
            }

            @Override
            public java.sql.ResultSet executeQuery() throws java.sql.SQLException {
                return delegatePreparedStatement.executeQuery();
            }

            @Override
            public int executeUpdate() throws java.sql.SQLException {
                int affected = delegatePreparedStatement.executeUpdate();
                onExecutePreparedUpdate(affected);
                return affected;
            }

            @Override
            public void setNull(int arg0, int arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setNull(arg0, arg1);
            }

            @Override
            public void setBoolean(int arg0, boolean arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setBoolean(arg0, arg1);
            }

            @Override
            public void setByte(int arg0, byte arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setByte(arg0, arg1);
            }

            @Override
            public void setShort(int arg0, short arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setShort(arg0, arg1);
            }

            @Override
            public void setInt(int arg0, int arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setInt(arg0, arg1);
            }

            @Override
            public void setLong(int arg0, long arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setLong(arg0, arg1);
            }

            @Override
            public void setFloat(int arg0, float arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setFloat(arg0, arg1);
            }

            @Override
            public void setDouble(int arg0, double arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setDouble(arg0, arg1);
            }

            @Override
            public void setBigDecimal(int arg0, java.math.BigDecimal arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setBigDecimal(arg0, arg1);
            }

            @Override
            public void setString(int arg0, java.lang.String arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setString(arg0, arg1);
            }

            @Override
            public void setBytes(int arg0, byte[] arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setBytes(arg0, arg1);
            }

            @Override
            public void setDate(int arg0, java.sql.Date arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setDate(arg0, arg1);
            }

            @Override
            public void setTime(int arg0, java.sql.Time arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setTime(arg0, arg1);
            }

            @Override
            public void setTimestamp(int arg0, java.sql.Timestamp arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setTimestamp(arg0, arg1);
            }

            @Override
            public void setAsciiStream(int arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setAsciiStream(arg0, arg1, arg2);
            }

            @Override
            public void setUnicodeStream(int arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setUnicodeStream(arg0, arg1, arg2);
            }

            @Override
            public void setBinaryStream(int arg0, java.io.InputStream arg1, int arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setBinaryStream(arg0, arg1, arg2);
            }

            @Override
            public void clearParameters() throws java.sql.SQLException {
                delegatePreparedStatement.clearParameters();
            }

            @Override
            public void setObject(int arg0, java.lang.Object arg1, int arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setObject(arg0, arg1, arg2);
            }

            @Override
            public void setObject(int arg0, java.lang.Object arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setObject(arg0, arg1);
            }

            @Override
            public boolean execute() throws java.sql.SQLException {
                boolean result = delegatePreparedStatement.execute();
                onExecutePrepared(result);
                return result;
            }

            @Override
            public void addBatch() throws java.sql.SQLException {
                delegatePreparedStatement.addBatch();
            }

            @Override
            public void setCharacterStream(int arg0, java.io.Reader arg1, int arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setCharacterStream(arg0, arg1, arg2);
            }

            @Override
            public void setRef(int arg0, java.sql.Ref arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setRef(arg0, arg1);
            }

            @Override
            public void setBlob(int arg0, java.sql.Blob arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setBlob(arg0, arg1);
            }

            @Override
            public void setClob(int arg0, java.sql.Clob arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setClob(arg0, arg1);
            }

            @Override
            public void setArray(int arg0, java.sql.Array arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setArray(arg0, arg1);
            }

            @Override
            public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
                return delegatePreparedStatement.getMetaData();
            }

            @Override
            public void setDate(int arg0, java.sql.Date arg1, java.util.Calendar arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setDate(arg0, arg1, arg2);
            }

            @Override
            public void setTime(int arg0, java.sql.Time arg1, java.util.Calendar arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setTime(arg0, arg1, arg2);
            }

            @Override
            public void setTimestamp(int arg0, java.sql.Timestamp arg1, java.util.Calendar arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setTimestamp(arg0, arg1, arg2);
            }

            @Override
            public void setNull(int arg0, int arg1, java.lang.String arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setNull(arg0, arg1, arg2);
            }

            @Override
            public void setURL(int arg0, java.net.URL arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setURL(arg0, arg1);
            }

            @Override
            public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException {
                return delegatePreparedStatement.getParameterMetaData();
            }

            @Override
            public void setRowId(int arg0, java.sql.RowId arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setRowId(arg0, arg1);
            }

            @Override
            public void setNString(int arg0, java.lang.String arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setNString(arg0, arg1);
            }

            @Override
            public void setNCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setNCharacterStream(arg0, arg1, arg2);
            }

            @Override
            public void setNClob(int arg0, java.sql.NClob arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setNClob(arg0, arg1);
            }

            @Override
            public void setClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setClob(arg0, arg1, arg2);
            }

            @Override
            public void setBlob(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setBlob(arg0, arg1, arg2);
            }

            @Override
            public void setNClob(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setNClob(arg0, arg1, arg2);
            }

            @Override
            public void setSQLXML(int arg0, java.sql.SQLXML arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setSQLXML(arg0, arg1);
            }

            @Override
            public void setObject(int arg0, java.lang.Object arg1, int arg2, int arg3) throws java.sql.SQLException {
                delegatePreparedStatement.setObject(arg0, arg1, arg2, arg3);
            }

            @Override
            public void setAsciiStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setAsciiStream(arg0, arg1, arg2);
            }

            @Override
            public void setBinaryStream(int arg0, java.io.InputStream arg1, long arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setBinaryStream(arg0, arg1, arg2);
            }

            @Override
            public void setCharacterStream(int arg0, java.io.Reader arg1, long arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setCharacterStream(arg0, arg1, arg2);
            }

            @Override
            public void setAsciiStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setAsciiStream(arg0, arg1);
            }

            @Override
            public void setBinaryStream(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setBinaryStream(arg0, arg1);
            }

            @Override
            public void setCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setCharacterStream(arg0, arg1);
            }

            @Override
            public void setNCharacterStream(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setNCharacterStream(arg0, arg1);
            }

            @Override
            public void setClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setClob(arg0, arg1);
            }

            @Override
            public void setBlob(int arg0, java.io.InputStream arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setBlob(arg0, arg1);
            }

            @Override
            public void setNClob(int arg0, java.io.Reader arg1) throws java.sql.SQLException {
                delegatePreparedStatement.setNClob(arg0, arg1);
            }

            @Override
            public void setObject(int arg0, java.lang.Object arg1, java.sql.SQLType arg2, int arg3) throws java.sql.SQLException {
                delegatePreparedStatement.setObject(arg0, arg1, arg2, arg3);
            }

            @Override
            public void setObject(int arg0, java.lang.Object arg1, java.sql.SQLType arg2) throws java.sql.SQLException {
                delegatePreparedStatement.setObject(arg0, arg1, arg2);
            }

            @Override
            public long executeLargeUpdate() throws java.sql.SQLException {
                return delegatePreparedStatement.executeLargeUpdate();
            }
        }
    }
}
