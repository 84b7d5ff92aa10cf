/*
 * Holds one column's values as a growing list, one entry per row, so the row count is just the
 * list size. BasicHistoricalRecord fills it through addRow, reads it back by row index when
 * coalescing records, and writes it into getQuery as a "?" placeholder.
 */
package com.garvozo.ignition.gateway.storeforward.data.history;

import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A column whose values are bound as query parameters, holding one value per row.
 */
public class ValueHistoricalColumn extends HistoricalColumn {
    /**
     * The values of this column, one per row.
     */
    private final List<Object> value = new ArrayList<>();

    public ValueHistoricalColumn(String name) {
        super(name);
    }

    public ValueHistoricalColumn(String name, QualifiedValue value) {
        super(name);

        // Only the underlying value is kept, not the rest of the QualifiedValue, so the column
        // starts with one row.
        this.value.add(value.getValue());
    }

    @Override
    public Object getValue(int row) {
        // Rows are zero-based; a row at or beyond getRowCount() makes ArrayList throw
        // IndexOutOfBoundsException.
        return value.get(row);
    }

    @Override
    public void addValue(Object value) {
        this.value.add(value);
    }

    @Override
    public int getRowCount() {
        return value.size();
    }

    @Override
    public Object getSerializableValue() {
        // The returned array is a snapshot, so later addValue calls do not change it; an empty
        // column gives a zero-length array.
        return value.toArray(new Object[0]);
    }

    @Override
    public HistoricalColumn copy() {
        var v = new ValueHistoricalColumn(this.getName());
        // The copy gets its own list, but the value objects themselves are shared with this
        // column.
        value.forEach(v::addValue);

        return v;
    }

    @Override
    public String toString() {
        return "ValueHistoricalColumn{" + "value=" + value + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ValueHistoricalColumn that)) return false;
        if (!super.equals(o)) return false;
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), value);
    }
}
