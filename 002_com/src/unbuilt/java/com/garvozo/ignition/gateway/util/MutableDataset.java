package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * In-memory, append-only table implementing Dataset. Column names and types are fixed at
 * construction and rows are added one at a time as object arrays. addRow coerces each non-null
 * value to its column's declared type before storing it, so readers get values of those types, and
 * every cell reports good quality.
 */
public class MutableDataset implements Dataset {
    List<String> columns;
    List<Class<?>> types;
    List<Object[]> rows;

    public MutableDataset(final String[] columns, final Class<?>[] types) {
        this(columns, types, 10);
    }

    public MutableDataset(final String[] columns, final Class<?>[] types, final int initialSize) {
        // Arrays.asList wraps the caller's arrays without copying them, so the column and type
        // lists have a fixed size and reflect later changes to those arrays.
        this.columns = Arrays.asList(columns);
        this.types = Arrays.asList(types);
        // Checked only when assertions are enabled.
        assert this.columns.size() == this.types.size();
        rows = new ArrayList<Object[]>(initialSize);
    }

    /**
     * Throws when the value count differs from the column count. The given array is coerced in
     * place and stored as is, so later changes to it show in the dataset; nulls stay null.
     */
    public void addRow(final Object... values) {
        if (values.length != getColumnCount()) {
            throw new IllegalArgumentException(values.length + " != " + getColumnCount());
        }

        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                values[i] = TypeUtilities.coerce(values[i], types.get(i));
            }
        }

        rows.add(values);
    }

    public int binarySearch(final int column, final Object key) {
        throw new UnsupportedOperationException();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public int getColumnIndex(final String name) {
        return columns.indexOf(name);
    }

    public String getColumnName(final int col) {
        return columns.get(col);
    }

    public List<String> getColumnNames() {
        return columns;
    }

    public Class<?> getColumnType(final int col) {
        return types.get(col);
    }

    public List<Class<?>> getColumnTypes() {
        return types;
    }

    public double getPrimitiveValueAt(final int row, final int col) {
        throw new UnsupportedOperationException();
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getValueAt(final int row, final int col) {
        return rows.get(row)[col];
    }

    /**
     * An unknown column name gives index -1, and the array access then throws.
     */
    public Object getValueAt(final int row, final String colName) {
        return rows.get(row)[getColumnIndex(colName)];
    }

    public DataQuality getQualityAt(final int row, final int col) {
        return DataQuality.GOOD_DATA;
    }


}
