package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Historical column whose values are stored as plain objects.
 */
public class ValueHistoricalColumn extends HistoricalColumn {

    // row values, not serialized directly
    transient List<Object> value;

    public ValueHistoricalColumn() {
        this.value = new ArrayList<Object>();
    }


    public ValueHistoricalColumn(String name) {
        super(name);
        this.value = new ArrayList<Object>();
    }

    public ValueHistoricalColumn(String name, QualifiedValue value) {
        super(name);
        this.value = new ArrayList<Object>();
        // Only the plain value is kept. Quality and timestamp are dropped.
        this.value.add(value.getValue());
    }

    @Override
    public Object getValue(int row) {
        return this.value.get(row);
    }

    @Override
    public void addValue(Object value) {
        this.value.add(value);
    }

    @Override
    public int getRowCount() {
        return this.value.size();
    }

    @Override
    public Object getSerializableValue() {
        // Returns a copy of the rows as an array, which setSerializableValue turns back into rows.
        return (this.value == null) ? null : this.value.toArray(new Object[this.value.size()]);
    }

    public void setSerializableValue(Object value) {
        // what we do with this depends on whether the value is an Object[] or an individual
        if (value instanceof Object[]) {
            // The array from getSerializableValue is appended row by row after any rows already
            // present.
            this.value.addAll(Arrays.asList((Object[]) value));
        } else {
            // A single value is wrapped in a BasicQualifiedValue, unlike addValue, which stores
            // the object as given.
            this.value.add(new BasicQualifiedValue(value));
        }
    }
}
