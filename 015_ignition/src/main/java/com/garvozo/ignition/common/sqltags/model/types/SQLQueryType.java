package com.garvozo.ignition.common.sqltags.model.types;

/**
 * How a SQL query of a tag is run: detected from the query text, as a select, or as an update.
 */
public enum SQLQueryType {
    /**
     * The code is stored by number; AutoDetect is 0, so a zero code read back means detect from
     * the query text.
     */
    AutoDetect(0),
    Select(1),
    Update(2);

    private final int intValue;

    SQLQueryType(int intValue) {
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
    public static SQLQueryType getTypeForValue(int value) {
        for (SQLQueryType t : values()) {
            if (t.intValue == value) {
                return t;
            }
        }
        // Null for codes other than 0, 1 and 2.
        return null;
    }
}
