/*
 * Holds one historical tag sample: a tag path, a data type class and an interpolation mode, plus a
 * wrapped BasicTagValue that supplies the value, quality and timestamp. The class always reports
 * the SQLTAG flavor, the tag-data signature, a data count of one, a null logger name and the
 * System timestamp source.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;

import java.util.Date;

@Deprecated
public class BasicHistoricalTagValue implements HistoricalTagValue {
    private final static long serialVersionUID = -7250077794331397447L;

    private final BasicTagValue qVal;
    private final TagPath path;
    private final DataTypeClass typeClass;
    private final InterpolationMode queryMode;

    public BasicHistoricalTagValue(TagPath path, DataTypeClass typeClass,
        InterpolationMode queryMode, Object value, DataQuality quality) {
        this(path, typeClass, queryMode, new BasicTagValue(value, quality));
    }

    public BasicHistoricalTagValue(TagPath path, DataTypeClass typeClass,
        InterpolationMode queryMode, BasicTagValue value) {

        // The BasicTagValue is stored by reference, so value, quality and timestamp reads go
        // straight to that object.
        qVal = value;
        this.path = path;
        this.typeClass = typeClass;
        this.queryMode = queryMode;
    }

    public String getLoggerName() {
        return null;
    }

    public int getDataCount() {
        return 1;
    }

    public TagPath getSource() {
        return path;
    }

    public HistoryFlavor getFlavor() {
        return HistoryFlavor.SQLTAG;
    }

    public String getSignature() {
        return TAG_DATA_SIGNITURE;
    }

    public DataTypeClass getTypeClass() {
        return typeClass;
    }

    public InterpolationMode getInterpolationMode() {
        // A null mode is reported as Discrete. A value built with null and one built with Discrete
        // therefore match on this field in equals.
        return queryMode == null ? InterpolationMode.Discrete : queryMode;
    }

    /**
     * Delegates entirely to the wrapped BasicTagValue. This differs from equals(Object), which
     * never looks at value or quality.
     */
    public boolean equals(Object value, boolean includeTimestamp) {
        return qVal.equals(value, includeTimestamp);
    }

    public DataQuality getQuality() {

        return qVal.getDataQuality();
    }

    public Date getTimestamp() {
        return qVal.getTimestamp();
    }

    public Object getValue() {
        return qVal.getValue();
    }

    public TimestampSource getTimestampSource() {
        return TimestampSource.System;
    }

    @Override
    public boolean equals(Object obj) {
        // Type class and interpolation mode are compared by reference. Since getTimestampSource
        // always returns System, that check never fails between two instances.
        if (obj != null && obj instanceof BasicHistoricalTagValue) {
            BasicHistoricalTagValue other = (BasicHistoricalTagValue) obj;
            if (other.getTimestampSource() != getTimestampSource()
                || other.getTypeClass() != getTypeClass()
                || other.getInterpolationMode() != getInterpolationMode()
                || !path.equals(other.getSource())) {
                return false;
            }
            // Date.equals compares milliseconds, so timestamps one millisecond apart make two
            // values unequal even when every other field matches.
            if (getTimestamp().equals(other.getTimestamp())) {
                return true;
            }
        }
        return false;
    }

}
