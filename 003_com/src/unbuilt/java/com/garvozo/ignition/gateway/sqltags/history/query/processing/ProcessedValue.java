/*
 * A QualifiedValue that also keeps its timestamp in milliseconds and a flag that marks it as
 * interpolated. The Interpolator's valueFor methods build these for values read or derived at a
 * requested time.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Date;

public class ProcessedValue implements QualifiedValue {
    Object v;
    long ts;
    QualityCode q;
    boolean intp;
    
    /**
     * Leaves the value and quality null, the timestamp 0 and the flag false.
     */
    public ProcessedValue() {}
    
    public ProcessedValue(Object value, QualityCode quality, long timestamp, boolean interpolated) {
        this.v = value;
        this.ts = timestamp;
        this.q = quality;
        this.intp = interpolated;
    }
    
    /* (non-Javadoc)
     * @see com.garvozo.ignition.common.model.values.QualifiedValue#getValue()
     */
    @Override
    public Object getValue() {
        return v;
    }

    /* (non-Javadoc)
     * @see com.garvozo.ignition.common.model.values.QualifiedValue#getQuality()
     */
    @Override
    public QualityCode getQuality() {
        return q;
    }

    // timestamp in milliseconds
    public long getTimestampMS() {
        return ts;
    }
    
    /* (non-Javadoc)
     * @see com.garvozo.ignition.common.model.values.QualifiedValue#getTimestamp()
     */
    @Override
    public Date getTimestamp() {
        // A new Date is built from the stored milliseconds on each call.
        return new Date(ts);
    }

    /* (non-Javadoc)
     * @see com.garvozo.ignition.common.model.values.QualifiedValue#equals(java.lang.Object, boolean)
     */
    @Override
    public boolean equals(Object val, boolean includeTimestamp) {
        // Anything that is not a QualifiedValue, including null, is unequal.
        if (val != null && QualifiedValue.class.isAssignableFrom(val.getClass())) {
            QualifiedValue other = (QualifiedValue) val;
            // Quality and value must match, with the value compared deeply. The timestamp is
            // compared only when includeTimestamp is set, and the interpolated flag only when the
            // other object is also a ProcessedValue, so an equal plain QualifiedValue matches
            // whatever this flag is.
            return TypeUtilities.equals(q, other.getQuality()) &&
                TypeUtilities.deepEquals(v, other.getValue(), true) &&
                (!includeTimestamp || TypeUtilities.equals(getTimestamp(), other.getTimestamp())) &&
                (!(val instanceof ProcessedValue) || ((ProcessedValue) val).isInterpolated() == intp);
        }
        return false;
    }
    
    public boolean isInterpolated() {
        return this.intp;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return String.format("{v=%s, q=%s, ts=%s, intrp=%s}", v, q, getTimestamp(), intp);
    }
}
