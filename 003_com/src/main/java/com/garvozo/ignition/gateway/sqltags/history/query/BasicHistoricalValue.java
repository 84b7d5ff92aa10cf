/*
 * Holds one historical sample in mutable fields, set through the full constructor, the setters, or
 * by copying any HistoricalValue through its getters. compareTo orders by timestamp alone, while
 * equals and hashCode also use value and quality. So two samples at the same time can compare as 0
 * yet be unequal.
 */
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * A plain {@link HistoricalValue}: a value with its quality, timestamp, data type and processing flags.
 * Values order by timestamp.
 */
public class BasicHistoricalValue implements HistoricalValue, Serializable {
    private static final long serialVersionUID = 1L;

    private Object value;
    private QualityCode quality;
    /**
     * Milliseconds since the epoch, since toString passes it to Date.
     */
    private long timestamp;
    private DataTypeClass dataType;
    private int flags;

    /**
     * Leaves value, quality and data type null, and timestamp and flags 0, until the setters are
     * called.
     */
    public BasicHistoricalValue() {
    }

    public BasicHistoricalValue(Object value, QualityCode quality, long timestamp, DataTypeClass dataType, int flags) {
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
        this.dataType = dataType;
        this.flags = flags;
    }

    public BasicHistoricalValue(HistoricalValue copy) {
        // The value object is taken by reference, so the copy and the source share it.
        this(copy.getValue(), copy.getQuality(), copy.getTimestamp(), copy.getDataType(), copy.getFlags());
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public QualityCode getQuality() {
        return quality;
    }

    public void setQuality(QualityCode quality) {
        this.quality = quality;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public DataTypeClass getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeClass dataType) {
        this.dataType = dataType;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public int compareTo(HistoricalValue o) {
        // Long.compare gives the sign without subtracting; for example, 1000 against 2000 gives a
        // negative result.
        return Long.compare(timestamp, o.getTimestamp());
    }

    /**
     * Equal when value, quality and timestamp are equal; the data type and flags only say how the value is
     * processed.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Also false for null and for other HistoricalValue implementations with the same fields.
        if (!(obj instanceof BasicHistoricalValue)) {
            return false;
        }
        BasicHistoricalValue other = (BasicHistoricalValue) obj;
        // Objects.equals lets a null value or quality equal another null.
        return timestamp == other.timestamp
                && Objects.equals(quality, other.quality)
                && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal samples hash alike.
        return Objects.hash(value, quality, timestamp);
    }

    @Override
    public String toString() {
        return String.format("[%s, %s, %s (%s), %s]", value, quality, new Date(timestamp), timestamp, flags);
    }
}
