/*
 * Abstract named column of historical values, whose subclasses decide how rows are counted, read,
 * added and serialized. copy makes a new column of the same runtime class that carries over only
 * the name, so each subclass copies its own data.
 */
package com.garvozo.ignition.gateway.history;

import java.io.Serializable;

/**
 * Represents a column in historical data.
 */
public abstract class HistoricalColumn implements Serializable {

    private static final long serialVersionUID = 2495218115535045170L;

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

    public abstract int getRowCount();

    public abstract Object getValue(int row);

    public abstract void addValue(Object value);


    /**
     * Every subclass needs an accessible no-argument constructor, or newInstance throws here.
     */
    public HistoricalColumn copy() throws Exception {
        HistoricalColumn v = (HistoricalColumn) getClass().newInstance();
        v.setName(getName());
        return v;
    }

    /**
     * Get the value object in a format that can be serialized.
     */
    public abstract Object getSerializableValue();

}
