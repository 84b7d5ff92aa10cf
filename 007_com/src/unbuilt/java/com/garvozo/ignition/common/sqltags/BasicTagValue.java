/*
 * Holds a value together with a DataQuality and a timestamp, and converts to and from
 * QualifiedValue. The value can be assigned only once after construction with a null value; a
 * later setValue throws. Equality ignores the timestamp unless asked to compare it, and subclasses
 * can compare equal to this class.
 */
package com.garvozo.ignition.common.sqltags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.io.Serializable;
import java.util.Date;

/**
 * Simple class that associates a value with a timestamp and a quality.
 *
 * @deprecated TagValue is deprecated. Use {@link com.garvozo.ignition.common.model.values.QualifiedValue}
 * instead.
 */
@Deprecated
public class BasicTagValue implements TagValue, Serializable {

    private static final long serialVersionUID = -7034109136049083800L;

    /**
     * Protected so MutableTagValue can overwrite them without the checks in the setters here.
     */
    protected Object _value = null;
    protected DataQuality _quality = null;
    protected Date _timestamp = null;

    @Deprecated
    public BasicTagValue() {
        // Null value and timestamp with STALE quality, so a later setValue can still fill the
        // value.
        _value = null;
        _quality = DataQuality.STALE;
        _timestamp = null;
    }

    public BasicTagValue(Object value) {
        // Defaults to GOOD_DATA quality and the current time.
        this(value, DataQuality.GOOD_DATA, new Date());
    }

    public BasicTagValue(Object value, DataQuality quality) {
        this(value, quality, new Date());
    }

    public BasicTagValue(Object value, DataQuality quality, Date timeStamp) {
        // A QualifiedValue cannot be wrapped as the value; the non-null quality is only checked
        // when assertions are enabled.
        if (value instanceof QualifiedValue)
            throw new IllegalArgumentException("Cannot nest TagValues.");

        _value = value;
        assert (quality != null);
        _quality = quality;
        _timestamp = timeStamp;
    }

    public BasicTagValue(BasicTagValue copy) {
        // Goes through the three-argument constructor, so a copy keeps the original timestamp
        // rather than taking the current time.
        this(copy.getValue(), copy.getDataQuality(), copy.getTimestamp());
    }

    @Override
    public Object getValue() {
        return _value;
    }

    public void setValue(Object value) {
        // Only allowed while the value is null; assigning also stamps the current time.
        if (_value == null) {
            _value = value;
            _timestamp = new Date();
        } else {
            throw new IllegalStateException("Tag values cannot be modified once initialized.");
        }
    }

    @Override
    public QualityCode getQuality() {
        return _quality.getQualityCode();
    }

    public void setQuality(DataQuality code) {
        assert (code != null);
        _quality = code;
    }

    public DataQuality getDataQuality() {
        return _quality;
    }

    public void setDataQuality(DataQuality value) {
        _quality = value;
    }

    @Override
    public Date getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(Date timestamp) {
        _timestamp = timestamp;
    }

    @Override
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean equals(Object arg0) {
        return equals(arg0, false);
    }

    @Override
    public boolean equals(Object obj, boolean includeTimestamp) {
        // isAssignableFrom accepts any subclass, so a MutableTagValue can equal a BasicTagValue
        // with the same contents.
        if (obj == null || !BasicTagValue.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        BasicTagValue val = (BasicTagValue) obj;

        // The timestamp is only compared when requested
        return (!includeTimestamp || TypeUtilities.equals(_timestamp, val.getTimestamp())) && _quality == val.getDataQuality() && TypeUtilities.deepEquals(_value, val.getValue(), true);
    }

    @Override
    public BasicTagValue clone() {
        // Always returns a plain BasicTagValue, even when called on a subclass.
        return new BasicTagValue(this);
    }

    @Override
    public String toString() {
        return String.format("[%s, %s, %s]", _value, _quality, _timestamp);
    }

    public QualifiedValue getQualifiedValue() {
        return new BasicQualifiedValue(_value, _quality.getQualityCode(), _timestamp);
    }

    public static TagValue fromQualifiedValue(QualifiedValue value) {
        // The QualityCode is mapped back to a DataQuality, and the source's timestamp is kept.
        return new BasicTagValue(value.getValue(), DataQuality.getQualityFor(value.getQuality()), value.getTimestamp());
    }
}
