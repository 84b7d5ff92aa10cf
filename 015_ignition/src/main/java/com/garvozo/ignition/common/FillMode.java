package com.garvozo.ignition.common;

/**
 * How a column of a tag history query fills an interval for which no value was stored.
 */
public enum FillMode {
    /**
     * The interval stays empty: no value is produced for it.
     */
    NONE,
    /**
     * The last value before the interval is carried forward into it.
     */
    PREVIOUS,
    /**
     * The value is interpolated between the stored values on either side of the interval.
     */
    INTERPOLATE
}
