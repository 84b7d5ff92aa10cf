package com.garvozo.ignition.gateway.db.schema;

import com.garvozo.ignition.common.db.schema.Column;

import java.util.Collection;

/**
 * Represents the state of the requested table given the table name and required columns.
 */
public class TableState {
    private boolean tableExists = false;
    /**
     * Filled once, by refreshTableState, after the table is found to exist; it stays empty when
     * the table is missing.
     */
    private ColumnList missingColumns;

    /**
     * Constructor.
     */
    public TableState() {
        missingColumns = new ColumnList();
    }

    /**
     * Check if the table exists.
     *
     * @return true if the table exists.
     */
    public boolean getTableExists() {
        return tableExists;
    }

    /**
     * Set if the table exists.
     *
     * @param value - true if the table exists.
     */
    public void setTableExists(boolean value) {
        tableExists = value;
    }

    /**
     * Get the set of missing columns.
     *
     * @return A list of missing columns.
     */
    public ColumnList getMissingColumns() {
        return missingColumns;
    }

    /**
     * Add columns to the set of missing columns.
     *
     * @param columns - The columns to add to the missing columns set.
     */
    public void addMissingColumns(Collection<? extends Column> columns) {
        missingColumns.addAll(columns);
    }

    @Override
    public String toString() {
        return String.format("Table status - Exists: %s, Missing Columns: %s", tableExists, missingColumns.toString());

    }
}
