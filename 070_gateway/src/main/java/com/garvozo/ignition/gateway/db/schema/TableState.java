/*
 * Carries the outcome of one refreshTableState call: whether the table was found and which
 * required columns it lacks.
 */
package com.garvozo.ignition.gateway.db.schema;

import com.garvozo.ignition.common.db.schema.Column;

import java.util.Collection;

public class TableState {
    private boolean tableExists = false;
    /**
     * Starts empty and grows only through addMissingColumns. getMissingColumns hands out this same
     * list, not a copy.
     */
    private ColumnList missingColumns = new ColumnList();

    public TableState(){
    }

    public boolean getTableExists() {
        return tableExists;
    }

    public void setTableExists(boolean value) {
        tableExists = value;
    }

    public ColumnList getMissingColumns() {
        return missingColumns;
    }

    public void addMissingColumns(Collection<? extends Column> columns) {
        missingColumns.addAll(columns);
    }

    @Override
    public String toString() {
        return String.format("Table status - Exists: %s, Missing Columns: %s", tableExists, missingColumns);
    }
}
