package com.garvozo.ignition.common.sqltags.model.types;

/**
 * How the alerts of a legacy tag are acknowledged: not at all, automatically, or by an operator.
 */
public enum AlertAckMode {
    /**
     * The codes are stored, not the declaration order, so values may be reordered but a code must
     * never change or be reused.
     */
    Unused(0),
    Auto(1),
    Manual(2);

    private final int intValue;

    AlertAckMode(int intValue) {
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
    public static AlertAckMode getTypeForValue(int value) {
        for (AlertAckMode t : values()) {
            if (t.intValue == value) {
                return t;
            }
        }
        // Unknown codes are not defaulted; callers must handle null.
        return null;
    }
}
