package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

/**
 * Allows functions to be plugged into the history query processing engine
 */
public interface AggregationFunction {
    /**
     * Takes a {@link BlockContext} and the raw values associated with it. Implementations may
     * cache data in the HashMap of the {@link BlockContext} object.
     * 
     * @param value The raw data to operate on for this block.
     * @param doubles If true, values passed to this function are expected to be treated as doubles.
     * @param bools If true, values passed to this function are expected to be treated as booleans.
     * @param ctxt A {@link BlockContext} object containing metadata about the current Block.
     * @param queryCtxt A {@link QueryContext} object tied to all Block Handlers associated with the query.
     * @return A QualifiedValue array with 1 or more values in it (as required). Return an empty 
     * array if no values needed to be inserted.
     */
    public QualifiedValue[] process(QualifiedValue value, boolean doubles, boolean bools, BlockContext ctxt, QueryContext queryCtxt);

    /**
     * Gets the data type of the data that this aggregate applies.
     * 
     * @param in The data type of the column that is being processed
     * @return The {@link DataTypeClass} that best represents this columns data type from the 
     * aggregate's viewpoint.
     */
    public default DataTypeClass getDataType(DataTypeClass in) {
        // Returns the column type unchanged. Aggregates whose result type differs from the input
        // column's type must override this.
        return in;
    }

    /**
     * Makes any pre-requisite validation of the data type for the column that will use this 
     * operation. 
     * 
     * @param dtype The {@link DataTypeClass} of the column whose data this method will operate in.
     * @return True if the data type is OK for this {@link AggregationFunction} to be applied. False 
     * if it is not. 
     */
    public default boolean supportsDataType(DataTypeClass dtype) {
        // By default only numeric columns are accepted, so an aggregate over non-numeric data must
        // override this. dtype must not be null.
        return dtype.isNumeric();
    }
}
