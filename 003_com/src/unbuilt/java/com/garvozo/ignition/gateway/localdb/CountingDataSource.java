/*
 * Data source wrapper that counts statements which may change data. Its wrap override returns
 * counting connections, whose wrap overrides return counting statements and prepared statements.
 * All of them increment one shared AtomicLong that getUpdateCount reads.
 */
package com.garvozo.ignition.gateway.localdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

public class CountingDataSource extends DelegatingDataSource {
	/**
	 * Shared by every wrapper from this source; atomic, so increments from several threads are not
	 * lost.
	 */
	private AtomicLong updateCount = new AtomicLong();

	public CountingDataSource(DataSource delegateDatasource) {
		super(delegateDatasource);
	}

	@Override
	protected Connection wrap(Connection con) {
		return new CountingConnection(con);
	}

	public DataSource getDelegateDatasource() {
		return delegateDatasource;
	}

	public long getUpdateCount() {
		return updateCount.get();
	}

	protected class CountingConnection extends DelegatingConnection {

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

		protected class CountingStatement extends DelegatingStatement {

			public CountingStatement(Statement stmt) {
				super(stmt);
			}

			@Override
			public void onExecuteUpdate(String sql, int affected) {
				updateCount.incrementAndGet();
			}

			@Override
			protected void onExecute(String sql, boolean executed) {
				// A plain execute counts unless its text starts with select in any case, e.g.
				// "SELECT 1" is skipped while "update t" counts; null or text under six characters
				// is not counted.
				if (sql != null && sql.length() >= 6 && !sql.substring(0, 6).equalsIgnoreCase("select")) {
					updateCount.incrementAndGet();
				}
			}
		}

		protected class CountingPreparedStatement extends DelegatingPreparedStatement {

			public CountingPreparedStatement(PreparedStatement stmt) {
				super(stmt);
			}

			@Override
			public void onExecuteUpdate(String sql, int affected) {
				// Each executeUpdate counts once, whatever the affected row count.
				updateCount.incrementAndGet();
			}

			@Override
			protected void onExecute(String sql, boolean executed) {
				if (sql != null && sql.length() >= 6 && !sql.substring(0, 6).equalsIgnoreCase("select")) {
					updateCount.incrementAndGet();
				}
			}

			@Override
			protected void onExecutePreparedUpdate(int affected) {
				updateCount.incrementAndGet();
			}

			@Override
			protected void onExecutePrepared(boolean executed) {
				// Counted only when executed is false, matching JDBC execute returning false when
				// no result set came back.
				if (!executed) {
					updateCount.incrementAndGet();
				}
			}
		}
	}
}
