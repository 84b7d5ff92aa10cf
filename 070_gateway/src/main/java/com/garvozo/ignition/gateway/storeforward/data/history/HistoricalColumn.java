package com.garvozo.ignition.gateway.storeforward.data.history;

import java.util.Objects;

/**
 * A named column of a {@link BasicHistoricalRecord}, holding the column's value for each row.
 */
public abstract class HistoricalColumn {

    private final String name;

    protected HistoricalColumn(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The number of rows this column holds values for; the record's row count is the largest of its
     * columns'.
     */
    public abstract int getRowCount();

    /**
     * The value of the given 0-based row.
     */
    public abstract Object getValue(int row);

    /**
     * Appends the value as the next row. Subclasses may ignore it, as LiteralHistoricalColumn
     * does.
     */
    public abstract void addValue(Object value);

    /**
     * The value of the column in a form that can be serialized.
     */
    public abstract Object getSerializableValue();

    /**
     * A copy of this column with its own list of values, so changing one does not change the other.
     */
    public abstract HistoricalColumn copy();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so columns of different subclasses are never equal,
        // even with the same name.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Only the name is compared here. Subclasses that hold values add their own check on top.
        return Objects.equals(name, ((HistoricalColumn) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
