/*
 * Holds one value, quality and millisecond timestamp produced by the interpolation code, plus a
 * flag telling whether the value was computed rather than read from stored history.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Date;

import org.jspecify.annotations.NonNull;

/**
 * A wrapper for values produced by interpolation. The interpolation
 * methods create new ProcessedValue objects and return them.
 */
public class ProcessedValue implements QualifiedValue {

    Object    v;
    long      ts;
    QualityCode q;
    boolean   intp;

    public ProcessedValue() {}

    public ProcessedValue(Object value, QualityCode quality, long timestamp, boolean interpolated) {
        this.v = value;
        this.ts = timestamp;
        this.q = quality;
        this.intp = interpolated;
    }

    @Override
    public Object getValue() {
        return v;
    }

    @Override
    public @NonNull QualityCode getQuality() {
        return q;
    }

    public long getTimestampMS() {
        return ts;
    }

    @Override
    public @NonNull Date getTimestamp() {
        // Builds a new Date from the stored milliseconds on each call.
        return new Date(ts);
    }

    @Override
    public boolean equals(Object val, boolean includeTimestamp) {

        // Any QualifiedValue can match; the interpolated flag is compared only when the other
        // value is also a ProcessedValue, and the timestamp only when includeTimestamp is set.
        if(val == null || !QualifiedValue.class.isAssignableFrom(val.getClass())){
            return false;
        }

        QualifiedValue other = (QualifiedValue)val;

        return TypeUtilities.equals(q, other.getQuality())
                && TypeUtilities.deepEquals(v, other.getValue(), true)
                && (!includeTimestamp || TypeUtilities.equals(getTimestamp(), other.getTimestamp()))
                && (!(val instanceof ProcessedValue) || ((ProcessedValue) val).isInterpolated() == intp);
    }

    public boolean isInterpolated() {
        return intp;
    }

    @Override
    public String toString() {
        return String.format("{v=%s, q=%s, ts=%s, intrp=%s}", v, q, getTimestamp(), intp);
    }


}
