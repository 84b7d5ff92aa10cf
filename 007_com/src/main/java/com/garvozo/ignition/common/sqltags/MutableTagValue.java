/*
 * Subclass of BasicTagValue whose setters write the inherited fields directly, so value, quality
 * and timestamp can be changed any number of times.
 */
package com.garvozo.ignition.common.sqltags;

import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.util.Date;

/**
 * Allows for quick update of the members of a TagValue.
 */
public class MutableTagValue extends BasicTagValue {

	private static final long serialVersionUID = -9145202718309170225L;

	public MutableTagValue(Object initialValue, DataQuality initialQuality) {
		super(initialValue, initialQuality);
	}

	@Override
	public void setValue(Object value) {
		// Unlike BasicTagValue.setValue, this neither rejects a second assignment nor refreshes
		// the timestamp.
		_value = value;
	}
	
	@Override
	public void setDataQuality(DataQuality newQuality) {
		_quality = newQuality;
	}

	@Override
	public void setQuality(DataQuality code) {
		_quality = code;
	}

	@Override
	public void setTimestamp(Date timestamp) {
		_timestamp = timestamp;
	}
}
