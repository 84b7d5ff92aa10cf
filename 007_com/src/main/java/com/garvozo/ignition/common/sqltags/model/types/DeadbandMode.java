/*
 * Lists deadband modes whose stored integer is simply the ordinal, so reordering the constants
 * changes their codes.
 */
package com.garvozo.ignition.common.sqltags.model.types;

public enum DeadbandMode
{
    Absolute,
    Percent,
    Off;

    public int getIntValue()
    {
        return this.ordinal();
    }

    /**
     * Returns null for codes outside 0 to 2.
     */
    public static DeadbandMode getTypeForValue(int val)
    {
        DeadbandMode[] modes = DeadbandMode.values();
        if (val >= 0 && val < modes.length)
        {
            return modes[val];
        }
        else
        {
            return null;
        }
    }
}
