package com.garvozo.ignition.common.sqltags.history;

/**
 * Tag History Query Flags
 * */
public class TagHistoryQueryFlags {

    /**
     * Prevents seed values from being returned.
     * */
    public static final int NO_SEED_VALUES = 0x01;

    /**
     * Bypasses cached query results.
     * */
    public static final int NO_CACHE = 0x02;

    /**
     * Skips scan class validation of the request.
     * */
    public static final int NO_SCANCLASS_VALIDATION = 0x04;

}
