package com.garvozo.ignition.common.sqltags.model.types;

/**
 * The kind of expression a legacy DB tag evaluates for its value.
 */
public enum ExpressionType {
    /**
     * Each value's stored code is its number, not its position; keep existing numbers and give new
     * values unused ones.
     */
    None(0),
    Expression(1),
    SQL_Query(2),
    Named_Query(3);

    private final int intValue;

    ExpressionType(int intValue) {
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
    public static ExpressionType getTypeForValue(int value) {
        for (ExpressionType t : values()) {
            if (t.intValue == value) {
                return t;
            }
        }
        // An unknown code gives null, not a default, so callers must check.
        return null;
    }
}
