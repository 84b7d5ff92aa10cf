/*
 * Legacy form of one historical tag sample: its source path, data type class, interpolation mode,
 * timestamp source, value, quality and timestamp. upgrade narrows the return type so that it
 * converts to the current HistoricalTagValue type for a given engine id.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;

import java.util.Date;

@Deprecated(since = "8.3.0")
public interface HistoricalTagValue extends HistoricalData {

    /**
     * Shared signature text; BasicScanclassHistorySet returns it as the signature for a whole set
     * of tag values.
     */
    String TAG_DATA_SIGNITURE = "SQLTag History Data";


    TagPath getSource();
    DataTypeClass getTypeClass();
    InterpolationMode getInterpolationMode();
    TimestampSource getTimestampSource();
    Object getValue();
    DataQuality getQuality();
    Date getTimestamp();

    @Override
    com.garvozo.ignition.gateway.history.HistoricalTagValue upgrade(String engineId);
}
