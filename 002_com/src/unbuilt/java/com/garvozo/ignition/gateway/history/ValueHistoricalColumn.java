/*
 * Keeps one history column's values in an in-memory list, one entry per row. That list is
 * transient and travels instead as an Object array through the serializable-value getter and
 * setter.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ValueHistoricalColumn extends HistoricalColumn {
    transient List<Object> value = new ArrayList<Object>();

    public ValueHistoricalColumn() {
    }

    public ValueHistoricalColumn(String key) {
        super(key);
    }

    public ValueHistoricalColumn(String key, TagValue value) {
        super(key);
        // Stores the tag value's raw value, not the TagValue itself, as the first row.
        this.value.add(value.getValue());
    }

    public Object getValue(int row) {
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

    public Object getSerializableValue() {
        return (value == null ? null : value.toArray(new Object[value.size()]));
    }

    public void setSerializableValue(Object value) {
        // Appends rather than replaces. An array adds each element as its own row, so {a, b} grows
        // the row count by 2, while any other value is wrapped in a BasicTagValue and adds one
        // row.
        if (value instanceof Object[])
            this.value.addAll(Arrays.asList((Object[])value));
        else
            this.value.add(new BasicTagValue(value));
    }
}
