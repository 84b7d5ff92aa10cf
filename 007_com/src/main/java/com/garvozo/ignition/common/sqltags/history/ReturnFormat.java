package com.garvozo.ignition.common.sqltags.history;

/**
 * A description of the format of data you would like returned from the history system.
 */
public enum ReturnFormat {
    /**
     * Each 'bucket' (interval) is a row, each path/mode is a column.
     */
    Wide,
    Tall,
    /**
     * A single row, Each path/mode is a column. The row contains an aggregation of all the values
     * in the query, rather than multiple rows.
     */
    Calculations
}
