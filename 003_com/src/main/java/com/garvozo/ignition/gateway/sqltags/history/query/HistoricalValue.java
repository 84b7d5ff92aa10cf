package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

/**
 * Encapsulates data for holding value, time, quality.
 * From this interface we can store more than just a QualifiedValue,
 * we can add properties and flags which we can use to aid in our query processing.
 * 
 *
 */

public interface HistoricalValue extends Comparable<HistoricalValue> {
	/**
	 * Zero sets no bit, so direct average means that no other flag is set.
	 */
	public static final int FLAG_DIRECT_AVG = 0x0;
	public static final int FLAG_MIN        = 0x1;
	public static final int FLAG_MAX        = 0x1 << 1;
	public static final int FLAG_EXIT       = 0x1 << 2;
	/**
	 * Bits 3 and 4 are left unassigned; the flags are meant to be combined with bitwise OR.
	 */
	public static final int FLAG_FIRST_VAL  = 0x1 << 5;
	public static final int FLAG_ENTRY      = 0x1 << 6;

	public Object getValue();

	public QualityCode getQuality();

	public long getTimestamp();

	public DataTypeClass getDataType();

	/**
	 * Gets the bit flags which indicate how to treat this point during processing
	 * @return the bit flags for this point.
	 */
	public int getFlags();
}
