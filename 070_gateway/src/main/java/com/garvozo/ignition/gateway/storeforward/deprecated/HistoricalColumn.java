/*
 * Abstract serializable base for one named column whose values are addressed by row index.
 * Subclasses choose how values are stored, what getSerializableValue returns, and how upgrade
 * turns the column into the current column type. LEGACY_CLASS_PATH pairs a former class name with
 * the current one.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import java.io.Serializable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Basic class for the contents of a column.
 */
@Deprecated(since = "8.3.0")
public abstract class HistoricalColumn implements Serializable {

    private static final long serialVersionUID = 2495218115535045170L;

    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.history.HistoricalColumn",
        HistoricalColumn.class.getName());

    private String name;

    public HistoricalColumn() {
    }

    public HistoricalColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public HistoricalColumn copy() throws Exception {
        // Creates the instance by reflection, so every subclass needs an accessible no-argument
        // constructor or this throws; only the name is copied, never the values.
        HistoricalColumn v = getClass().newInstance();
        v.setName(getName());
        return v;
    }

    public abstract int getRowCount();

    public abstract Object getValue(int row);

    public abstract void addValue(Object value);

    public abstract Object getSerializableValue();

    public abstract com.garvozo.ignition.gateway.storeforward.data.history.HistoricalColumn upgrade();
}
