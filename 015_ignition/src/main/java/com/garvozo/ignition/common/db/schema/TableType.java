package com.garvozo.ignition.common.db.schema;

/**
 * What a database object described by a {@link Table} is.
 */
public enum TableType {
    None,
    Table,
    Procedure
}
