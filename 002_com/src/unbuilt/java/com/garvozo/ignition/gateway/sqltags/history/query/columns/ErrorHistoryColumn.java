package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.AbstractHistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;

/**
 * <p>
 * Node standing in for a column that has errored; it has no values and reports the error quality.
 */
public class ErrorHistoryColumn extends AbstractHistoryNode {

    /**
     * The name and type are fixed at construction, so the column keeps the same shape as the one
     * it replaces.
     */
    private final String name;
    private final DataTypeClass type;
    /**
     * This default is always overwritten by the constructor. It only shows if a null quality is
     * passed in, in which case null is stored.
     */
    private DataQuality errorQuality = DataQuality.UNKNOWN;

    /**
     * Constructs an error history column from another history node (simply clones the type).
     * @param node the node to clone from
     * @param errorQuality the quality error code the node has
     */
    public ErrorHistoryColumn(HistoryNode node, DataQuality errorQuality) {
        // Copies only the name and type from the node. Its list links and values are not carried
        // over.
        this(node.getName(), node.getDataType(), errorQuality);
    }

    /**
     * Constructs an error history column with the given data
     * @param name the name of the column
     * @param type the datatype of the column
     * @param errorQuality the quality error code to use for the column
     */
    public ErrorHistoryColumn(String name, DataTypeClass type, DataQuality errorQuality) {
        this.name = name;
        this.type = type;
        this.errorQuality = errorQuality;
    }

    @Override
    public long maxAvailableTime() {
        // Reports the largest possible time so that the column never holds back the ordering of
        // the other nodes.
        return Long.MAX_VALUE;
    }

    @Override
    public Object getValue(long time, int includeFlags) {
        // Every time has a null value and the error quality; no data is ever produced.
        return null;
    }

    @Override
    public DataQuality getQuality(long time) {
        return errorQuality;
    }

    @Override
    public DataTypeClass getDataType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasMore() {
        return false;
    }
}
