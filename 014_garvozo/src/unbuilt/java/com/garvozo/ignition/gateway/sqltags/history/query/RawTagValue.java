package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.util.Date;

/**
 * Represents a tag value stored in the internal raw historian database.
 */
public class RawTagValue extends BasicHistoricalValue implements IdentifiedHistoricalValue<Integer> {
	private int tagID;
	
	public RawTagValue() {
		super();
		
	}
	/**
	 * Makes a full copy of the provided tag value
	 * @param copy The raw tag value to copy information from
	 */
	public RawTagValue(final RawTagValue copy) {
		super(copy);
		
		tagID = copy.getTagID();
	}
	/**
	 * Creates a copy of the provided tag value, but replaces the timestamp and value type of the copy
	 * @param copy The raw tag value to copy information from.
	 * @param newTime The override timestamp of the new object
	 * @param newTypeFlag the override value type of the new object.
	 */
	public RawTagValue(final RawTagValue copy, long newTime, int newTypeFlag) {
		this(copy);
		
		setTimestamp(newTime);
		setValueType(newTypeFlag);
	}
	
	public RawTagValue(final int tagid, final Object value, final DataQuality quality, final long timestamp, final DataTypeClass type) {
		this.tagID = tagid;
		setValue(value);
		setQuality(quality);
		setTimestamp(timestamp);
		setDataType(type);
	}
	
	public Integer getTagID() {
		return tagID;
	}
	
	public void setTagID(int tagID) {
		this.tagID = tagID;
	}
	
	public int getValueType() {
		return getFlags();
	}

	public void setValueType(int valueType) {
		setFlags(valueType);
	}
	
	/**
	 * The hash covers quality, tag id, timestamp and value, and does not include the flags.
	 */
	public int hashCode() {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + ((getQuality() == null) ? 0 : getQuality().hashCode());
	    result = prime * result + tagID;
	    result = prime * result + Long.valueOf(getTimestamp()).hashCode();
	    result = prime * result + ((getValue() == null) ? 0 : getValue().hashCode());
	    return result;
	}
	
	public boolean equals(final Object obj) {
		// Beyond the base class checks, two values are equal only if their tag ids also match.
		if(super.equals(obj) && obj instanceof RawTagValue) {
			return tagID == ((RawTagValue)obj).getTagID();
		}
		
		return false;
	}
	
	public String toString() {
		return String.format("%d@[%s, %s, %s (%s),%s]", tagID, getValue(), getQuality(), new Date(getTimestamp()), getTimestamp(), getFlags());
	}
	
	/**
	 * Converts this historical tag value to its non-historical equivalent. Will use the value, quality, and timestamp, and will NOT include
	 * any "type" specification.
	 * @return A BasicTagValue based on this object.
	 */
	public TagValue toTagValue() {
		return new BasicTagValue(getValue(),getQuality(),new Date(getTimestamp()));
	}
}
