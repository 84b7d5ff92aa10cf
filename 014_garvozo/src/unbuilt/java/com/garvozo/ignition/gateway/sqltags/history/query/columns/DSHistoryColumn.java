package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.TimelineList;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.SCExecMap;

/**
 * Interface for a dataset history column that can interact with dataset source data directly.
 */
public interface DSHistoryColumn {

    /**
     * Gets the data type class for this column
     *
     * @return the data type class
     */
    DataTypeClass getDataType();

    /**
     * Sets the data type class for this column
     *
     * @param type the data type class
     */
    void setDataType(DataTypeClass type);

    /**
     * Sets the interpolation mode data dimension
     *
     * @param timeline the interpolation data dimension
     */
    void setInterpolationModeTimeline(TimelineList<InterpolationMode> timeline);

    /**
     * Sets the scan class id data dimension
     *
     * @param timeline the scan class id data dimension
     */
    void setScanClassIdTimeline(TimelineList<Integer> timeline);

    /**
     * Sets the scan class execution data dimension
     *
     * @param map the scan class execution dimension
     */
    void setScanClassExecutionMap(SCExecMap map);

    /**
     * Updates the column being built with the specified historical value
     *
     * @param value the historical value
     */
    void updateValue(HistoricalValue value);
}
