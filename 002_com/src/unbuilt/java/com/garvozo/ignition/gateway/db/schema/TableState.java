/*
 * Holds the result of one table check: whether the table exists and which required columns were
 * not found. It starts as not existing with an empty list, and refreshTableState fills it in.
 */
package com.garvozo.ignition.gateway.db.schema;

import com.garvozo.ignition.common.db.schema.Column;

import java.util.Collection;

public class TableState{
    
    private boolean _tableExists = false;
    private ColumnList _missingColumns = new ColumnList();
    
    public boolean getTableExists(){
        return _tableExists;
    }

    public void setTableExists(boolean value){
        _tableExists = value;
    }

    public ColumnList getMissingColumns(){
        return _missingColumns;
    }

    public void addMissingColumns(Collection<? extends Column> columns){
        // Appends rather than replaces, so repeated calls accumulate columns.
        _missingColumns.addAll(columns);
    }
    
    @Override
    public String toString() {
        return String.format("Table status - Exists: %s, Missing Columns: %s", _tableExists, _missingColumns.toString());
    } //toString
    

} //TableState
