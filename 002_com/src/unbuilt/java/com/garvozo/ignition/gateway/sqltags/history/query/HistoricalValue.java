package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

/**
 * <p>
 * A value from a history node usually provided from a read window.
 */
public interface HistoricalValue extends Comparable<HistoricalValue> {

    /**
     * Average has value zero, so it cannot be tested as a bit. A value is a direct average when
     * none of the other flags are set.
     */
    public static final int FLAG_DIRECT_AVG = 0;
    public static final int FLAG_MIN = 0x00000001;
    public static final int FLAG_MAX = 0x00000002;
    /**
     * Flags are bit masks and can be combined with OR. Bits 0x08 and 0x10 are not defined here.
     */
    public static final int FLAG_EXIT = 0x00000004;
    public static final int FLAG_FIRST_VAL = 0x00000020;
    public static final int FLAG_ENTRY = 0x00000040;

    /**
     * Gets the value usually as a POJO.
     * @return the value object of the historical instance
     */
    public Object getValue();

    /**
     * Gets the quality of the value.
     * @return the quality of the historical value
     */
    public DataQuality getQuality();

    /**
     * Gets the timestamp of the value.
     * @return a milliseconds timestamp of the value
     */
    public long getTimestamp();

    /**
     * Gets the data type of the value, if any.
     * Note that if the value is a default value, this may not be correct
     * @return the data type class of the historical value
     */
    public DataTypeClass getDataType();

    /**
     * Gets the flags of this value from various source operations.
     * Most operations wont place any flags on values, but more complex
     * aggregates and interpolation methods will.
     * @return the flags corresponding to the value
     */
    public int getFlags();
}
