package com.garvozo.ignition.gateway.db;

/**
 * Enumeration for the position to place the limit statement in the SQL statement.
 */
public enum LimitPosition {
    /** Place the limit statement at the beginning of the select clause. */
    Front,
    /** Place the limit statement at the end of the select clause. */
    Back,
    /** Place the statement inside the where clause. */
    Where,
    /** Wrap the select statement in an outer select clause with a where statement. */
    Wrap
}
