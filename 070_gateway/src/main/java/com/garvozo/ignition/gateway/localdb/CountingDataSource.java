package com.garvozo.ignition.gateway.localdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

/**
 * Creates wrapped connections to another {@link DataSource} that counts the number of updates issued across all
 * connections.
 */
public class CountingDataSource extends DelegatingDataSource {

    /**
     * Shared by every connection this source wraps, so the count is a total across all connections
     * and threads.
     */
    private final AtomicLong updateCount = new AtomicLong();

    public CountingDataSource(DataSource delegateDatasource) {
        super(delegateDatasource);
    }

    @Override
    protected Connection wrap(Connection con) {
        return new CountingConnection(con);
    }

    /**
     * Exposes the unwrapped source; connections taken from it directly are not counted.
     */
    public DataSource getDelegateDatasource() {
        return delegateDatasource;
    }

    /**
     * {@return the total count of all updates issued from all connections}
     */
    public long getUpdateCount() {
        return updateCount.get();
    }

    /**
     * A connection that counts the number of updates issued by the statements it creates.
     */
    protected class CountingConnection extends DelegatingConnection {

        /**
         * Creates a wrapped {@link Connection} that counts the number of statements issued from it.
         *
         * @param delegateConnection the connection to wrap
         */
        public CountingConnection(Connection delegateConnection) {
            super(delegateConnection);
        }

        @Override
        protected PreparedStatement wrap(PreparedStatement stmt) {
            return new CountingPreparedStatement(stmt);
        }

        @Override
        protected Statement wrap(Statement stmt) {
            return new CountingStatement(stmt);
        }

        /**
         * A wrapped {@link Statement} that counts the number of operational statements executed
         */
        protected class CountingStatement extends DelegatingStatement {
            public CountingStatement(Statement stmt) {
                super(stmt);
            }

            @Override
            public void onExecuteUpdate(String sql, int affected) {
                // Each executeUpdate call counts once, however many rows it affected.
                updateCount.incrementAndGet();
            }

            @Override
            protected void onExecute(String sql, boolean ret) {
                // With plain execute, any SQL of six or more characters that does not start with
                // "select" counts as an update. Leading whitespace, a WITH clause or a comment at
                // the start also count, and SQL shorter than six characters never counts.
                if(
                    sql != null
                    && sql.length() >= 6
                    && !sql.substring(0, 6).equalsIgnoreCase("select")
                ) {
                    updateCount.incrementAndGet();
                }
            }
        }

        /**
         * A wrapped {@link Statement} that counts the number of prepared statements executed
         */
        protected class CountingPreparedStatement extends DelegatingPreparedStatement {
            public CountingPreparedStatement(PreparedStatement stmt) {
                super(stmt);
            }

            @Override
            public void onExecuteUpdate(String sql, int affected) {
                updateCount.incrementAndGet();
            }

            @Override
            protected void onExecute(String sql, boolean ret) {
                if(
                    sql != null
                    && sql.length() >= 6
                    && !sql.substring(0, 6).equalsIgnoreCase("select")
                ) {
                    updateCount.incrementAndGet();
                }
            }

            @Override
            protected void onExecutePreparedUpdate(int affected) {
                updateCount.incrementAndGet();
            }

            @Override
            protected void onExecutePrepared(boolean ret) {
                // A false return from execute means an update count or no result, so it is
                // counted; a result set is not.
                if(!ret) {
                    updateCount.incrementAndGet();
                }
            }
        }
    }
}
