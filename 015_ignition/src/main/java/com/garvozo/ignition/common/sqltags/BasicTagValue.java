package com.garvozo.ignition.common.sqltags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.io.Serializable;
import java.util.Date;

import org.jspecify.annotations.NonNull;

@Deprecated
public class BasicTagValue implements TagValue, Serializable {
	private static final long serialVersionUID = -7034109136049083800L;
	protected Object _value = null;
	protected DataQuality _quality = null;
	protected Date _timestamp = null;
	
	/**
	 * Creates an empty value with STALE quality and no timestamp.
	 */
	@Deprecated
	public BasicTagValue() {
		super();
		_value = null;
		_quality = DataQuality.STALE;
		_timestamp = null;
	}
	
	/**
	 * A simple constructor with the value only.
	 */
	public BasicTagValue(Object value) {
		// Stamps GOOD_DATA quality and the current time.
		this(value, DataQuality.GOOD_DATA, new Date());
	}
	
	/**
	 * A simple constructor with the value and quality.
	 */
	public BasicTagValue(Object value, DataQuality quality) {
		this(value, quality, new Date());
	}
	
	/**
	 * A constructor with the value and any kind of quality, converted to its DataQuality.
	 */
	public BasicTagValue(Object value, Quality quality) {
		this(value, DataQuality.getQualityFor(quality));
	}

	/**
	 * A simple constructor providing info.
	 */
	public BasicTagValue(Object value, DataQuality quality, Date timeStamp) {
		super();
		// A QualifiedValue is refused, so a value never wraps another value.
		if (value instanceof QualifiedValue)
			throw new IllegalArgumentException("Cannot nest TagValues.");
		_value = value;
		// Don't allow null DataQuality.
		assert quality!=null;
		_quality = quality;
		_timestamp = timeStamp;
	}
	
	/**
	 * This is a copy constructor that keeps the value, quality and time stamp of the original.
	 */
	public BasicTagValue(BasicTagValue copy) {
		this(copy.getValue(), copy.getDataQuality(), copy.getTimestamp());
	}

	/**
	 * @see com.garvozo.ignition.common.sqltags.model.types.TagValue#getValue()
	 */
	@Override
	public Object getValue() {
		return _value;
	}

	/**
	 * Set the value and update the timestamp. The value can only be set once when it is null.
	 */
	public void setValue(Object value) {
		// Only a null value can be set. Setting null again keeps it settable but refreshes the
		// timestamp.
		if (_value == null) {
			_value = value;
			_timestamp = new Date();			
		} else {
			throw new IllegalStateException("Tag values cannot be modified once initialized.");
		}
	}
	
	/**
	 * @see com.garvozo.ignition.common.sqltags.model.types.TagValue#getQuality()
	 */
	@Override
	@NonNull
	public QualityCode getQuality() {
		return _quality.getQualityCode();
	}
	
	/**
	 * @param code the new quality value.
	 */
	public void setQuality(DataQuality code)
	{
		assert code != null;
		_quality = code;
	}

	public DataQuality getDataQuality() {
		return _quality;
	}

	/**
	 * Unlike setQuality, this has no null check. A null quality makes getQuality and
	 * getQualifiedValue throw.
	 */
	public void setDataQuality(DataQuality value) {
		_quality = value;
	}

	/**
	 * @see com.garvozo.ignition.common.sqltags.model.types.TagValue#getTimestamp()
	 */
	@Override
	@NonNull
	public Date getTimestamp()
	{
		return _timestamp;
	}
	
	/**
	 * Set the timestamp of the object so we can indicate time is not valid.
	 * @param timestamp the new value
	 */
	public void setTimestamp(Date timestamp) {
		_timestamp = timestamp;
	}

	/**
	 * Test this tag value and see if it is equal to the provided objects.
	 * 
	 * @param   obj   A BasicTagValue to test if equal to this object.
	 * @return  true if the value and quality match. Does not compare timestamp.
	 */
	@Override
	public boolean equals(Object obj) {
		return this.equals(obj, false);
	}
	
	/**
	 * Test this tag value and see if it is equal to the provided objects.
	 * 
	 * @param   val          A BasicTagValue to test if equal to this object.
	 * @param   checkTime    true if we should also compare the timestamp between the two objects.
	 * @return  true if the value and quality match, and the timestamps too when checkTime is set.
	 */
	@Override
	public boolean equals(Object val, final boolean checkTime) {
		
		// Subclasses can be equal too. Quality is compared by reference.
		if (val==null||!BasicTagValue.class.isAssignableFrom(val.getClass()))
			return false;
		BasicTagValue other = (BasicTagValue)val;
		// Timestamps are compared only when checkTime is true, so plain equals ignores them.
		return (!checkTime||TypeUtilities.equals(_timestamp, other.getTimestamp()))
		&& _quality == other.getDataQuality()
		&& TypeUtilities.deepEquals(_value, other.getValue(), true);
	}
	
	/**
	 * @return a copy of this object leaving the timestamp untouched.
	 */
	@Override
	public BasicTagValue clone() {
		// Keeps the timestamp. The value object itself is shared, not copied.
		return new BasicTagValue(this);
	}
	
	/**
	 * A simple string representation.
	 */
	@Override
	public String toString() {
		return String.format("[%s, %s, %s]", _value, _quality, _timestamp);
	}
	
	public QualifiedValue getQualifiedValue() {
		// A value made by the no-arg constructor passes its null timestamp through.
		return new BasicQualifiedValue(_value, _quality.getQualityCode(), _timestamp);
	}
	
	public static TagValue fromQualifiedValue(QualifiedValue value) {
		// The constructor still rejects a value that is itself a QualifiedValue.
		return new BasicTagValue(value.getValue(), DataQuality.getQualityFor(value.getQuality()), value.getTimestamp());
	}
}
