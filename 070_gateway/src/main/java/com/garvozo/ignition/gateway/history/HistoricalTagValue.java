package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;

import java.util.Date;

/**
 * Represents a single, discrete, historical Tag Value.
 */
public interface HistoricalTagValue extends PersistentData {

    /**
     * The {@link TagPath} this value came from.
     *
     * @return The source path.
     */
    TagPath getSource();

    /**
     * The underlying {@link DataTypeClass} this tag holds.
     *
     * @return The data type class.
     */
    DataTypeClass getTypeClass();

    /**
     * The type of interpolation this Tag incorporates.
     *
     * @return The interpolation mode.
     */
    InterpolationMode getInterpolationMode();

    /**
     * The time source for this Tag.
     *
     * @return The time source for the underlying timestamp.
     */
    TimestampSource getTimestampSource();

    /**
     * The recorded value.
     *
     * @return The recorded value.
     */
    Object getValue();

    /**
     * The recorded quality.
     *
     * @return The recorded quality.
     */
    DataQuality getQuality();

    /**
     * The recorded timestamp.
     *
     * @return The recorded timestamp.
     */
    Date getTimestamp();
}
