package com.garvozo.ignition.common.alarming;

/**
 * The possible transitions that an alarm can make.
 */
public enum AlarmStateTransition {
    /**
     * An alarm is now active.
     */
    Active,

    /**
     * An alarm has just cleared.
     */
    Clear,

    /**
     * An alarm has been acknowledged.
     */
    Ack,

    /**
     * An acknowledged and cleared alarm has finished.
     */
    Finished,

    Enabled,

    Disabled;

    /**
     * The int value is the declaration position, so reordering or inserting constants changes
     * stored or transmitted values.
     */
    public int getIntValue() {
        return ordinal();
    }

    public static AlarmStateTransition fromIntValue(int i) {
        // Throws ArrayIndexOutOfBoundsException for values outside 0 to 5.
        return AlarmStateTransition.values()[i];
    }
}
