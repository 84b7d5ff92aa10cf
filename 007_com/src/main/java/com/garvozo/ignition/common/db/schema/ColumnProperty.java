package com.garvozo.ignition.common.db.schema;

/**
 * Information about a column that might be interesting.
 */
public enum ColumnProperty {
    Indexed(1),
    NotNull(2),
    AutoIncrement(3),
    Unique(4),
    PrimaryKey(5);

    /**
     * Each constant's code equals its ordinal plus one, Indexed being 1.
     */
    private int value;

    ColumnProperty(int value) {
        this.value = value;
    }
}
