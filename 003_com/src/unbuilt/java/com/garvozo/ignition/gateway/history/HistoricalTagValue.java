/*
 * Defines a timestamped historical sample that carries its source path, data type class,
 * interpolation mode, timestamp source, value and quality, on top of the HistoricalData contract.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;

import java.util.Date;

/**
 * A general interface applicable to most "live" data, not just tags.
 * 
 *
 */
public interface HistoricalTagValue extends HistoricalData {
	/**
	 * Shared signature string, which BasicHistoricalTagValue returns from getSignature.
	 */
	public final static String TAG_DATA_SIGNITURE = "SQLTag History Data";
	 
	
	public TagPath getSource();
	public DataTypeClass getTypeClass();
    public InterpolationMode getInterpolationMode();
	public TimestampSource getTimestampSource();
	public Object getValue();
	public DataQuality getQuality();
    public Date getTimestamp();
}
