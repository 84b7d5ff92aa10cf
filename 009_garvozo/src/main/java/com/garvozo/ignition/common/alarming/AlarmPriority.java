package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.BundleUtil;

/**
 * Enumerated type for defining priority levels of AlarmEvents.
 *
 */
public enum AlarmPriority {

    /**
     * Declaration order is the int value and the ordering used by the priority range filters;
     * reordering or inserting a constant changes stored values and comparisons.
     */
    Diagnostic, Low, Medium, High, Critical;

    public int getIntValue() {
        return ordinal();
    }

    public static AlarmPriority fromIntValue(int val) {
        // Values outside 0 to 4 throw ArrayIndexOutOfBoundsException.
        return values()[val];
    }

    /**
     * @return AlarmPriority.Diagnostic
     */
    public static AlarmPriority lowest() {
        return Diagnostic;
    }

    /**
     * @return AlarmPriority.Critical
     */
    public static AlarmPriority highest() {
        return Critical;
    }

    /**
     * Display name for this Localized enum.
     *
     * @return String representation of this AlarmPriority constant.
     */
    public String toString() {
        return BundleUtil.get().getStringLenient("enums.AlarmPriority." + name());
    }

}
