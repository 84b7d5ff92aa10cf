package com.garvozo.ignition.client.gateway_interface.messages;

import com.garvozo.ignition.common.StatMetric;

/**
 * Utility for creating an RPC Message to run an update query against a database.
 *
 */
public class RunUpdateQueryMessage extends MessageBuilder {

	/**
	 * One metric is shared by every instance, so statistics add up across all update queries.
	 */
	private static StatMetric updateQueryMetric = new StatMetric();

	/**
	 * Uses the same message type 199 as prepared statements; only funcId tells them apart.
	 */
	public RunUpdateQueryMessage(String query) {
		super(199);
		this.arg("funcId", "RunUpdateQuery");
		this.arg("query", query);
	}

	// override this to effectively return a static instance of a metric
	@Override
	public StatMetric getStatMetric() {
		return updateQueryMetric;
	}

	public static StatMetric getUpdateQueryMetric() {
		return updateQueryMetric;
	}

	public RunUpdateQueryMessage database(String database) {
		this.arg("dsn", database);
		return this;
	}

	public RunUpdateQueryMessage transactionId(String txId) {
		this.arg("txId", txId);
		return this;
	}

	public RunUpdateQueryMessage getIds(boolean getIds) {
		this.arg("returnId", Boolean.toString(getIds));
		return this;
	}

	public RunUpdateQueryMessage skipAudit(boolean skipAudit) {
		this.arg("skipAudit", Boolean.toString(skipAudit));
		return this;
	}

	@Override
	public int getMinConnectionMode() {
		return 3;
	}
}
