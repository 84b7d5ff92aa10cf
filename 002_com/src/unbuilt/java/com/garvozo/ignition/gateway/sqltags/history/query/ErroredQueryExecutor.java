package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErrorHistoryColumn;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * An instance of a query executor that is consistent with how much
 * data the query executor would have provided, but simply
 * returns null for all of its data.
 */
public class ErroredQueryExecutor implements HistoryQueryExecutor {

    /**
     * There is one error column per requested path, in request order, so callers see the same
     * column layout as a working query.
     */
    private final List<HistoryNode> nodes = new ArrayList<HistoryNode>();

    /**
     * Constructs an errored query executor with the given information
     * @param paths the paths the querier is attempting to pull historic data for
     */
    public ErroredQueryExecutor(List<TagPath> paths) {
        // Every column is typed Integer with NOT_FOUND quality whatever the real tag type is. An
        // empty path list gives an executor with no columns.
        for(TagPath p : paths)
            nodes.add(new ErrorHistoryColumn(p.toStringFull(),
                    DataTypeClass.Integer, DataQuality.NOT_FOUND));
    }

    @Override
    public List<HistoryNode> getColumnNodes() {
        return nodes;
    }

    @Override
    public void initialize() throws Exception {}

    @Override
    public int getEffectiveWindowSizeMS() {
        // A window size of zero, together with hasMore returning false, tells the caller there is
        // nothing to read.
        return 0;
    }

    @Override
    public void startReading() throws Exception {}

    @Override
    public void endReading() {}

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
        // Always return 0 as no data processed
        return 0;
    }
}
