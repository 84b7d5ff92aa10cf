/*
 * An executor that reads nothing and only holds ErrorHistoryColumn nodes, one per added
 * definition, each of Integer type with the given quality or Bad_NotFound by default. Since
 * hasMore is always false, an aggregate sorts it last and never calls processData on it, and every
 * lifecycle call is a no-op.
 */
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErrorHistoryColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@code HistoryQueryExecutor} implementation that does no real work and is in a perpetual
 * state of hasMore() == false. The sole purpose created columns that are errored.
 *
 *
 */

public class ErroredQueryExecutor implements HistoryQueryExecutor {
	private final List<HistoryNode> nodes = new ArrayList<>();

	public ErroredQueryExecutor() {}

	public ErroredQueryExecutor(List<ColumnQueryDefinition> columns) {
		addErroredColumns(columns);
	}

	public ErroredQueryExecutor(List<ColumnQueryDefinition> columns, QualityCode code) {
		addErroredColumns(columns, code);
	}

	public void addErroredColumns(List<ColumnQueryDefinition> columns) {
		addErroredColumns(columns, QualityCode.Bad_NotFound);
	}

	public void addErroredColumns(List<ColumnQueryDefinition> columns, QualityCode code) {
		for (ColumnQueryDefinition c : columns) {
			addErroredColumn(c, code);
		}
	}

	public void addErroredColumn(ColumnQueryDefinition column) {
		addErroredColumn(column, QualityCode.Bad_NotFound);
	}

	public void addErroredColumn(ColumnQueryDefinition column, QualityCode code) {
		// Integer is used as the type because an error column carries no real data type.
		nodes.add(new ErrorHistoryColumn(column.getColumnName(), DataTypeClass.Integer, code));
	}

	public List<HistoryNode> getColumnNodes() {
		return nodes;
	}

	public void initialize() throws Exception {}

	public int getEffectiveWindowSizeMS(){
		// In the aggregate's minimum this never wins, since Integer.MAX_VALUE is not below its
		// starting value.
		return Integer.MAX_VALUE;
	}

	public void startReading() throws Exception {}

	public void endReading() {}

	public boolean hasMore() { return false; }

	public long nextTime() {
		// Returns 0 but is not reached for ordering, since hasMore is false and compare decides on
		// that first.
		return 0L;
	}

	public long processData() throws Exception {
		return 0L;
	}
}
