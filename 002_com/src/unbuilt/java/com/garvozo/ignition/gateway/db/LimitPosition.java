package com.garvozo.ignition.gateway.db;

/**
 * Defines where the limit element is placed within a query.
 */
public enum LimitPosition {

    /**
     * At the very beginning of the query, directly after select [distinct]
     */
    Front,

    /**
     * At the end of the query - order matters here.
     */
    Back,

    /**
     * Inserted into the where clause, right at the beginning. Note, this
     * setting can/will mess up any ordering that ultimately exists in the original query
     * since the limiting clause comes first.
     */
    Where
}
