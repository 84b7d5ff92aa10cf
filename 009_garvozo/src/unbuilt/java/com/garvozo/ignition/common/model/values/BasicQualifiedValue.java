/*
 * Holds a value together with its quality and timestamp, and can be changed after construction.
 * Every constructor funnels into the three-argument one. The no-argument form gives a null value
 * with STALE quality, and the one-argument form gives GOOD_DATA quality. Each constructor defaults
 * the timestamp to the current time. Equality compares quality and value through TypeUtilities and
 * ignores the timestamp unless the caller asks for it.
 */
package com.garvozo.ignition.common.model.values;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.io.Serializable;
import java.util.Date;

/**
 * Class for keeping track of a value and the quality and timestamp
 * associated with that value.
 */
public class BasicQualifiedValue implements QualifiedValue, Serializable {

    private static final long serialVersionUID = 1;

    private Object _value;
    private Quality _quality;
    private Date _timestamp;

    public BasicQualifiedValue() {
        this(null, CommonQualities.STALE, new Date());
    }

    public BasicQualifiedValue(Object value) {
        this(value, DataQuality.GOOD_DATA, new Date());
    }

    public BasicQualifiedValue(Object value, Quality quality) {
        this(value, quality, new Date());
    }

    /**
     * Only a value that is itself a QualifiedValue is rejected here; a null value, quality or
     * timestamp is stored as given.
     */
    public BasicQualifiedValue(Object value, Quality quality, Date timeStamp) {
        if (value instanceof QualifiedValue) {
                throw new IllegalArgumentException("Nesting qualified values.");
        }
        _value = value;
        _quality = quality;
        _timestamp = timeStamp;
    }

    /**
     * Reads value, quality and timestamp through the other object's getters, so the nesting check
     * in the main constructor still applies.
     */
    public BasicQualifiedValue(QualifiedValue copy) {
        this(copy.getValue(), copy.getQuality(), copy.getTimestamp());
    }

    public Object getValue() {
        return _value;
    }

    /**
     * Each value change resets the timestamp to now, but setQuality and setTimestamp leave the
     * other fields alone.
     */
    public void setValue(Object value) {
        _value = value;
        _timestamp = new Date();
    }

    public Quality getQuality() {
        return _quality;
    }

    public void setQuality(Quality code) {
        _quality = code;
    }

    @Deprecated
    public void setQuality(DataQuality code) {
        // The cast makes the call pick the Quality overload instead of calling this method again.
        setQuality((Quality) code);
    }

    public Date getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(Date timestamp) {
        _timestamp = timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        return equals(obj, false);
    }

    @Override
    public int hashCode() {
        // Only the quality is hashed, because TypeUtilities.equals may treat values of different
        // types as equal.
        return _quality == null ? 0 : _quality.hashCode();
    }

    /**
     * Accepts any QualifiedValue implementation, not just this class, so a BasicQualifiedValue can
     * equal another type holding the same quality and value.
     */
    @Override
    public boolean equals(Object val, boolean includeTimestamp) {
        if (val == null || !QualifiedValue.class.isAssignableFrom(val.getClass())) return false;

        QualifiedValue other = (QualifiedValue) val;
        return TypeUtilities.equals(_quality, other.getQuality()) && TypeUtilities.equals(_value, other.getValue()) &&
                (!includeTimestamp || TypeUtilities.equals(_timestamp, other.getTimestamp()));
    }

    @Override
    public BasicQualifiedValue clone() {
        // Goes through the copy constructor rather than Object.clone, so the copy gets its own
        // fields and the nesting check.
        return new BasicQualifiedValue(this);
    }

    @Override
    public String toString() {
        // A null value prints as NULL. For example, value 5 with CommonQualities.GOOD prints as
        // "[5,[GOOD]]".
        return "[" + (_value == null ? "NULL" : _value.toString()) + "," + _quality.toString() + "]";
    }
}
