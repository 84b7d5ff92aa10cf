/*
 * Stands in for a query that cannot run, so that each requested column still gets a result node
 * carrying a bad quality code. Columns can be given at construction or added later, and the
 * lifecycle methods do nothing, so the result contains only these errored columns.
 */
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErroredResultNode;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link HistoryQueryExecutor} that only registers ErroredResultNode columns, so that the result can be
 * interpreted as an error in the query.
 *
 * nextTime() returns 0, hasMore() returns false: no data will ever be produced for this query.
 */
public class ErroredQueryExecutor implements HistoryQueryExecutor {
    private final List<ResultNode> nodes = new ArrayList<>();

    public ErroredQueryExecutor() {
    }

    public ErroredQueryExecutor(List<ColumnQueryDefinition> columns) {
        addErroredColumns(columns);
    }

    public ErroredQueryExecutor(List<ColumnQueryDefinition> columns, QualityCode code) {
        addErroredColumns(columns, code);
    }

    /**
     * Gives every column Bad_NotFound quality when no code is supplied.
     */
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

    /**
     * Each column becomes an ErroredResultNode typed as Integer with the given quality; no values
     * are read from any source.
     */
    public void addErroredColumn(ColumnQueryDefinition column, QualityCode code) {
        nodes.add(new ErroredResultNode(column.getColumnName(), DataTypeClass.Integer, code));
    }

    @Override
    public List<ResultNode> getColumnNodes() {
        return nodes;
    }

    @Override
    public void initialize() throws Exception {

    }

    @Override
    public int getEffectiveWindowSizeMS() {
        // Static, nothing changes
        return Integer.MAX_VALUE;
    }

    @Override
    public void startReading() throws Exception {

    }

    @Override
    public void endReading() {

    }

    /**
     * Callers that check this before processData() stop at once, so nextTime() and processData()
     * returning 0 are not used as real timestamps.
     */
    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public long nextTime() {
        return 0;
    }

    @Override
    public long processData() throws Exception {
        return 0;
    }
}
