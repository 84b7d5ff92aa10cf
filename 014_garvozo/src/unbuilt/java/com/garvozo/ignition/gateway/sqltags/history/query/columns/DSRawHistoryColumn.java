package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.util.TimelineList;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.SCExecMap;

/**
 * Raw historical column implementation that can be used as a DS column.
 *
 * Sample value are directly returned, and no sample processing occurs.
 */
public class DSRawHistoryColumn extends ProcessedHistoryColumn implements DSHistoryColumn {

    /**
     * Initializes a new instance of DSRawHistoryColumn with the specified column name
     *
     * @param name the column name
     */
    public DSRawHistoryColumn(String name) {
        // The true flag is passed through to the parent as given.
        super(name, true);
    }

    @Override
    public void updateValue(HistoricalValue value) {
        // Each sample is stored exactly as received; nothing is windowed, aggregated or
        // interpolated.
        put(value.getValue(), value.getQuality(), value.getTimestamp());
    }

    /**
     * The interpolation, scan class and execution inputs are accepted and ignored, because raw
     * values never consult them.
     */
    @Override
    public void setInterpolationModeTimeline(TimelineList<InterpolationMode> value) {
    }

    @Override
    public void setScanClassIdTimeline(TimelineList<Integer> value) {
    }

    @Override
    public void setScanClassExecutionMap(SCExecMap map) {
    }
}
