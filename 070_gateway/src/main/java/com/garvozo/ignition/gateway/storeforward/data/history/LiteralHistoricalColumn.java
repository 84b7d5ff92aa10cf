package com.garvozo.ignition.gateway.storeforward.data.history;

import java.util.Objects;

/**
 * A column whose value is written into the query literally rather than bound as a parameter. The
 * data source must accept the value exactly as written; a column without a value inserts NULL.
 */
public class LiteralHistoricalColumn extends HistoricalColumn {

    private final String value;

    public LiteralHistoricalColumn(String name, String value) {
        super(name);
        this.value = value;
    }

    /**
     * Every row has the same literal.
     */
    @Override
    public Object getValue(int row) {
        return value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Always 1, so a literal column never raises the record's row count above 1 on its own.
     */
    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Ignored: the literal stays the same for every row.
     */
    @Override
    public void addValue(Object value) {
    }

    @Override
    public Object getSerializableValue() {
        return value;
    }

    @Override
    public HistoricalColumn copy() {
        // The literal is an immutable String, so sharing it gives the copy the independence the
        // base contract asks for.
        return new LiteralHistoricalColumn(getName(), value);
    }

    @Override
    public String toString() {
        return "LiteralHistoricalColumn{" + "value=" + value + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The pattern match only binds that. super.equals has already required exactly the same
        // class.
        if (!(o instanceof LiteralHistoricalColumn that)) return false;
        if (!super.equals(o)) return false;
        return Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Combines the name hash with the literal, the same fields equals compares, so equal
        // columns hash alike.
        return Objects.hash(super.hashCode(), value);
    }
}
