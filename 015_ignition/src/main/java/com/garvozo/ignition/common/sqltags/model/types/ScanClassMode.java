package com.garvozo.ignition.common.sqltags.model.types;

/**
 * The execution mode of a legacy scan class: a fixed rate, a rate driven by a condition, or a leased rate.
 */
public enum ScanClassMode {
    /**
     * The number, not the declaration order, is persisted; changing one would misread stored scan
     * classes.
     */
    Direct(0),
    Driven(1),
    Leased(2);

    private final int intValue;

    ScanClassMode(int intValue) {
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
    public static ScanClassMode getTypeForValue(int value) {
        for (ScanClassMode t : values()) {
            if (t.intValue == value) {
                return t;
            }
        }
        // Codes outside 0 to 2 give null, which callers must handle.
        return null;
    }
}
