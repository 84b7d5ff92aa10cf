/*
 * Wraps a data source so that the connections it hands out, and the statements made on them, raise
 * one shared counter whenever they run something other than a select. The inner classes are
 * non-static, so every statement from every connection of one instance increments that instance's
 * updateCount, and getUpdateCount reads the running total.
 */
package com.garvozo.ignition.gateway.localdb.hsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

public class CountingDataSource extends DelegatingDataSource {
    /**
     * Atomic so that increments from statements on separate connections are not lost when they run
     * at the same time.
     */
    private AtomicLong updateCount;

    public CountingDataSource(DataSource delegateDatasource) {
        super(delegateDatasource);
        updateCount = new AtomicLong();
    }

    @Override
    protected Connection wrap(Connection con) {
        return new CountingConnection(con);
    }

    public DataSource getDelegateDatasource() {
        return delegateDatasource;
    }

    /**
     * Returns the number of updates that have been made to the database since this data source was created. Does not
     * count select statements.
     * 
     * @return number of updates
     */
    public long getUpdateCount() {
        return updateCount.get();
    }

    /**
     * Its wrap overrides swap in counting versions of both plain and prepared statements.
     */
    protected class CountingConnection extends
        DelegatingDataSource.DelegatingConnection {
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

        protected class CountingStatement extends DelegatingConnection.DelegatingStatement {
            public CountingStatement(Statement stmt) {
                super(stmt);
            }

            @Override
            public void onExecuteUpdate(String sql, int affected) {
                // Counts one per update call, not per affected row: an update touching 5 rows adds
                // 1.
                updateCount.incrementAndGet();
            }

            @Override
            protected void onExecute(String sql, boolean ret) {
                // Only the first six characters are compared, ignoring case: "SELECT id FROM t" is
                // not counted, "insert into t values (1)" adds 1, and null or text under six
                // characters is ignored.
                if (sql != null && sql.length() >= 6 && !sql.substring(0, 6).equalsIgnoreCase("select")) {
                    updateCount.incrementAndGet();
                }
            }
        }

        protected class CountingPreparedStatement extends DelegatingConnection.DelegatingPreparedStatement {
            public CountingPreparedStatement(PreparedStatement stmt) {
                super(stmt);
            }

            @Override
            public void onExecuteUpdate(String sql, int affected) {
                updateCount.incrementAndGet();
            }

            @Override
            protected void onExecute(String sql, boolean ret) {
                // Same select-prefix rule as in CountingStatement.onExecute.
                if (sql != null && sql.length() >= 6 && !sql.substring(0, 6).equalsIgnoreCase("select")) {
                    updateCount.incrementAndGet();
                }
            }

            @Override
            protected void onExecutePreparedUpdate(int affected) {
                // No SQL text reaches this hook, so each prepared update counts once, whatever its
                // row count.
                updateCount.incrementAndGet();
            }

            @Override
            protected void onExecutePrepared(boolean ret) {
                // no result set means the statement was an update
                if (!ret) {
                    updateCount.incrementAndGet();
                }
            }
        }
    }
}
