/*
 * Describes one result column: the path to query, its aggregate and an optional column name.
 */
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.Aggregate;

public class ColumnQueryDefinition {
	QualifiedPath path;
	Aggregate aggregation;
	String columnName;

	/**
	 * Leaves columnName null, which then passes through to the column nodes.
	 */
	public ColumnQueryDefinition(QualifiedPath path, Aggregate aggregation) {
		this.path = path;
		this.aggregation = aggregation;
	}

	public ColumnQueryDefinition(QualifiedPath path, Aggregate aggregation, String columnName) {
		this(path, aggregation);
		this.columnName = columnName;
	}

	public QualifiedPath getPath() {
		return path;
	}

	/**
	 * The only mutator; aggregate and column name are fixed after construction.
	 */
	public void setPath(QualifiedPath path) {
		this.path = path;
	}

	public Aggregate getAggregate() {
		return aggregation;
	}

	public String getColumnName() {
		return columnName;
	}

	@Override
	public String toString() {
		return String.format("{path=%s, agg=%s, alias=%s}", path, aggregation, columnName);
	}
}
