/*
 * Alarm state transitions whose integer values are their ordinals; reordering constants changes
 * them, and out-of-range integers throw.
 */
package com.garvozo.ignition.common.alarming;

public enum AlarmStateTransition
{
    Active,
    Clear,
    Ack,
    Finished,
    Enabled,
    Disabled,
    Shelved;
    
    public int getIntValue() {
        return ordinal();
    }
    
    public static AlarmStateTransition fromIntValue(int i)
    {
        return values()[i];
    }

}
