/*
 * Adds to a tag value the tag path it came from and the enums that describe its type,
 * interpolation and timestamp source.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;

public interface HistoricalTagValue extends TagValue, HistoricalData {

    /**
     * PackedHistoricalTagValue returns this constant, so all such values share one signature.
     */
    public final static String TAG_DATA_SIGNITURE = "SQLTag History Data";

    public TagPath getSource();

    public DataTypeClass getTypeClass();

    public InterpolationMode getInterpolationMode();

    public TimestampSource getTimestampSource();
}
