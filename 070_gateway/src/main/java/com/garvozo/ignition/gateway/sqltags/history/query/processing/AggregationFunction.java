package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import org.jspecify.annotations.Nullable;

/**
 * Per-block aggregation strategy; by default it keeps the inbound column type and accepts only
 * numeric columns.
 */
public interface AggregationFunction {

    /**
     * Value may be null; needsFirst and needsLast mark whether this call must also supply a
     * block's first or last value.
     */
    QualifiedValue[] process(@Nullable QualifiedValue value,
                             boolean needsFirst,
                             boolean needsLast,
                             BlockContext context,
                             QueryContext qContext);

    /**
     * 
     * @param columnDataType the inbound column data type
     * @return the outbound column data type
     */
    default DataTypeClass getDataType(DataTypeClass columnDataType){
        return columnDataType;
    }

    /**
     * 
     * @param dtype the data type to test against
     * @return if the function supports the provided data type
     */
    default boolean supportsDataType(DataTypeClass dtype){
        return dtype.isNumeric();
    }
}
