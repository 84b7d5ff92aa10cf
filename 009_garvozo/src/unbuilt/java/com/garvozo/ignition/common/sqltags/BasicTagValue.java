/*
 * Holds a tag's value together with a DataQuality and a timestamp. The public constructors all
 * funnel into one constructor, which maps any Quality to a DataQuality and rejects a TagValue as
 * the wrapped value. fromObject picks a constructor from the argument's runtime type. Equality
 * compares value and quality, and compares the timestamp only when asked.
 */
package com.garvozo.ignition.common.sqltags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.io.Serializable;
import java.util.Date;

/**
 * <p>
 * Represents a value of a tag.  A Tag always has a {@link TagValue}, though initially it may be unknown (ie. {@link DataQuality#UNKNOWN}).
 * </p>
 */
public class BasicTagValue implements TagValue, Serializable {
    private static final long serialVersionUID = -7034109136049083800L;

    private Object _value;
    private DataQuality _quality;
    private Date _timestamp;

    /**
     * Creates an empty value with stale quality.
     */
    @Deprecated
    public BasicTagValue() {
        _value = null;
        _quality = DataQuality.STALE;
        _timestamp = null;
    }

    /**
     * Null is wrapped with GOOD_DATA quality; a TagValue comes back unchanged, not copied. A
     * QualifiedValue keeps its value and timestamp and has its quality mapped. For example "42"
     * becomes ["42",GOOD_DATA] stamped with the current time.
     */
    public static TagValue fromObject(Object obj) {
        if (obj == null) {
            return new BasicTagValue((Object) null);
        } else if (obj instanceof TagValue) {
            return (TagValue) obj;
        } else if (obj instanceof QualifiedValue) {
            return new BasicTagValue((QualifiedValue) obj);
        } else {
            return new BasicTagValue(obj);
        }
    }

    /**
     * Shorter constructors default to GOOD_DATA quality and the current time.
     */
    public BasicTagValue(Object value) {
        this(value, DataQuality.GOOD_DATA, new Date());
    }

    public BasicTagValue(Object value, Quality quality) {
        this(value, quality, new Date());
    }

    public BasicTagValue(Object value, DataQuality quality) {
        this(value, quality, new Date());
    }

    public BasicTagValue(Object value, DataQuality quality, Date timeStamp) {
        this(value, (Quality) quality, timeStamp);
    }

    public BasicTagValue(Object value, Quality quality, Date timeStamp) {
        // Wrapping one TagValue in another is refused; fromObject avoids this by returning
        // TagValue arguments directly.
        if (value instanceof TagValue) {
            throw new IllegalArgumentException("Cannot nest TagValues.");
        }
        this._value = value;
        assert (quality != null);
        // Converts any Quality implementation to its DataQuality, so getQuality always yields the
        // enum type.
        this._quality = DataQuality.getQualityFor(quality);
        this._timestamp = timeStamp;
    }

    public BasicTagValue(TagValue copy) {
        this(copy.getValue(), copy.getQuality(), copy.getTimestamp());
    }

    public BasicTagValue(QualifiedValue copy) {
        this(copy.getValue(), DataQuality.getQualityFor(copy.getQuality()), copy.getTimestamp());
    }

    @Override
    public Object getValue() {
        return _value;
    }

    public void setValue(Object value) {
        // Changing the value refreshes the timestamp but leaves the quality as it was.
        this._value = value;
        _timestamp = new Date();
    }

    @Override
    public DataQuality getQuality() {
        return _quality;
    }

    public void setQuality(DataQuality code) {
        assert (code != null);
        this._quality = code;
    }

    public DataQuality getDataQuality() {
        return this._quality;
    }

    public void setDataQuality(DataQuality value) {
        // Unlike setQuality, this setter has no null assertion.
        this._quality = value;
    }

    @Override
    public Date getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this._timestamp = timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        // The plain equals ignores timestamps, so two readings of the same value and quality taken
        // at different times compare equal.
        return equals(obj, false);
    }

    @Override
    public boolean equals(Object val, boolean includeTimestamp) {
        // Any TagValue implementation can match, not only BasicTagValue.
        if (val != null && TagValue.class.isAssignableFrom(val.getClass())) {
            TagValue other = (TagValue) val;

            // Qualities are compared by identity, which works because both sides are DataQuality
            // values.
            return (!includeTimestamp || TypeUtilities.equals(_timestamp, other.getTimestamp())) &&
                    (_quality == other.getQuality()) && TypeUtilities.equals(_value, other.getValue());
        }

        return false;
    }

    @Override
    public BasicTagValue clone() {
        // Copies through the copy constructor, so the wrapped value object and Date are shared,
        // not duplicated.
        return new BasicTagValue(this);
    }

    /**
     * @return A String representation of the TagValue.
     */
    @Override
    public String toString() {
        // Produces output such as [42,GOOD_DATA], using NULL for a missing value.
        return "[" + (_value == null ? "NULL" : _value.toString()) + "," + _quality.toString() + "]";
    }
}
