/*
 * Wraps one tag value with its path, data type class and interpolation mode as single-row history
 * data of the tag flavor. Value, quality and timestamp reads pass straight through to the wrapped
 * TagValue, while type class, path and mode come from fields fixed at construction. The signature
 * is one shared constant rather than anything built per instance.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;

import java.util.Date;

/**
 * An implementation of SQLTagHistoryData for instances with only one value.
 */
@Deprecated
public class BasicHistoricalTagValue implements HistoricalTagValue {

    /**
     * Fixed so that serialized instances keep the same class version identity.
     */
    private static final long serialVersionUID = -7250077794331397447L;

    private final TagValue qVal;
    private final TagPath path;
    private final DataTypeClass typeClass;
    private final InterpolationMode queryMode;

    public BasicHistoricalTagValue(TagPath path, DataTypeClass typeClass, InterpolationMode queryMode, Object value,
                                   DataQuality quality) {
        // The raw value and quality are wrapped in a BasicTagValue first, so both constructors end
        // up holding a TagValue.
        this(path, typeClass, queryMode, new BasicTagValue(value, quality));
    }

    /**
     * The value is held as given; path, type class and mode may be null.
     */
    public BasicHistoricalTagValue(TagPath path, DataTypeClass typeClass, InterpolationMode queryMode, TagValue value) {
        this.qVal = value;
        this.path = path;
        this.typeClass = typeClass;
        this.queryMode = queryMode;
    }

    /**
     * One wrapped value means exactly one row, unlike records whose count comes from their longest
     * column.
     */
    public int getDataCount() {
        return 1;
    }

    @Override
    public TagPath getSource() {
        return this.path;
    }

    @Override
    public HistoryFlavor getFlavor() {
        return HistoryFlavor.SQLTAG;
    }

    @Override
    public String getSignature() {
        // Every instance returns this same constant, so the signature never depends on path, type
        // or value.
        return HistoricalTagValue.TAG_DATA_SIGNITURE;
    }

    public DataTypeClass getTypeClass() {
        return typeClass;
    }

    @Override
    public InterpolationMode getInterpolationMode() {
        // A null mode is reported as Discrete.
        return queryMode == null ? InterpolationMode.Discrete : queryMode;
    }

    /**
     * Delegates to the wrapped value, passing the flag that decides whether timestamps take part
     * in the comparison.
     */
    public boolean equals(Object value, boolean includeTimestamp) {
        return qVal.equals(value, includeTimestamp);
    }

    @Override
    public Quality getQuality() {
        return qVal.getQuality();
    }

    @Override
    public Date getTimestamp() {
        return qVal.getTimestamp();
    }

    @Override
    public Object getValue() {
        return qVal.getValue();
    }


    @Override
    public TimestampSource getTimestampSource() {
        // The timestamp source is always System, whatever the wrapped value holds.
        return TimestampSource.System;
    }

    /**
     * Compares timestamp source, type class, interpolation mode, path and timestamp, but not value
     * or quality. Works against any HistoricalTagValue implementation.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof HistoricalTagValue)) {
            return false;
        } else {
            HistoricalTagValue other = (HistoricalTagValue) obj;

            // Timestamp source, type class and mode are compared with != and so must be the same
            // instances; two null paths count as a match, as does equals on a non-null path.
            if (other.getTimestampSource() != this.getTimestampSource() ||
                    other.getTypeClass() != this.getTypeClass() ||
                    other.getInterpolationMode() != this.getInterpolationMode() ||
                    !(path == null ? other.getSource() == null : path.equals(other.getSource()))) {
                return false;
            }

            if (!(this.getTimestamp().equals(other.getTimestamp()))) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public String getLoggerName() {
        // This data carries no logger name.
        return null;
    }
}
