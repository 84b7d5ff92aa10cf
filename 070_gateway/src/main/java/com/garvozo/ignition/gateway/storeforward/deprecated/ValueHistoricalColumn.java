/*
 * Holds one value per row for a named column of legacy history data, and converts itself into the
 * current ValueHistoricalColumn type. Rows keep insertion order, so row n is the n-th value added.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A column whose values are bound as query parameters, one value per row.
 */
@Deprecated(since = "8.3.0")
public class ValueHistoricalColumn extends HistoricalColumn {

    private static final long serialVersionUID = 1L;

    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.history.ValueHistoricalColumn",
        ValueHistoricalColumn.class.getName());

    /**
     * Starts empty, even for the no-argument constructor, so getRowCount is 0 until a value is
     * added.
     */
    private List<Object> value = new ArrayList<>();

    public ValueHistoricalColumn() {
    }

    public ValueHistoricalColumn(String name) {
        super(name);
    }

    /**
     * Only the raw value becomes the first row; quality and timestamp are dropped.
     */
    public ValueHistoricalColumn(String name, QualifiedValue value) {
        super(name);
        this.value.add(value.getValue());
    }

    @Override
    public Object getValue(int row) {
        // Rows are 0-based; an index at or past getRowCount throws IndexOutOfBoundsException from
        // the list.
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
        return value.toArray(new Object[0]);
    }

    @Override
    public com.garvozo.ignition.gateway.storeforward.data.history.HistoricalColumn upgrade() {
        var column = new com.garvozo.ignition.gateway.storeforward.data.history.ValueHistoricalColumn(getName());
        // Values are added in their stored order, so every row keeps its number after the upgrade.
        value.forEach(column::addValue);
        return column;
    }
}
