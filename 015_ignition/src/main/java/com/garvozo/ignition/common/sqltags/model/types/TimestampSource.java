package com.garvozo.ignition.common.sqltags.model.types;

/**
 * Where the timestamp of a value comes from: the system clock when it is processed, or the value itself.
 */
public enum TimestampSource {
    /**
     * The int codes are what gets stored and looked up, so keep each code when adding or
     * reordering values.
     */
    System(0),
    Value(1);

    private final int intValue;

    TimestampSource(int intValue) {
        this.intValue = intValue;
    }

    /**
     * @return the stored code of this value.
     */
    public int getIntValue() {
        return intValue;
    }

    /**
     * @return the value stored as the given code, or null for an unknown code.
     */
    public static TimestampSource getTypeForValue(int value) {
        for (TimestampSource t : values()) {
            if (t.intValue == value) {
                return t;
            }
        }
        return null;
    }
}
