package com.garvozo.ignition.gateway.storeforward.deprecated;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A column that indicates that its value should be inserted into the query literally.  Be careful with this to always ensure
 * that the data source can handle the value EXACTLY as written.
 * If a value is not specified, then NULL is inserted.
 */
@Deprecated(since = "8.3.0")
public class LiteralHistoricalColumn extends HistoricalColumn {

    /**
     * Fixed so serialized instances stay readable while the field layout is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Pairs the class name from the older package with this class's current name.
     */
    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.history.LiteralHistoricalColumn",
        LiteralHistoricalColumn.class.getName());

    private String value;

    /**
     * Leaves value null, which inserts NULL, until setValue is called.
     */
    public LiteralHistoricalColumn() {
    }

    public LiteralHistoricalColumn(String name, String value) {
        super(name);
        this.value = value;
    }

    /**
     * Every row returns the same literal.
     */
    @Override
    public Object getValue(int row) {
        return value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Ignored, so addRow leaves the literal unchanged.
     */
    @Override
    public void addValue(Object value) {
    }

    @Override
    public Object getSerializableValue() {
        return value;
    }

    /**
     * Carries the literal over, because the base copy keeps only the name.
     */
    @Override
    public HistoricalColumn copy() throws Exception {
        LiteralHistoricalColumn v = (LiteralHistoricalColumn) super.copy();
        v.setValue(getValue());
        return v;
    }

    @Override
    public com.garvozo.ignition.gateway.storeforward.data.history.HistoricalColumn upgrade() {
        // Converts to the current column type, keeping the name and the literal. A null literal
        // stays null.
        return new com.garvozo.ignition.gateway.storeforward.data.history.LiteralHistoricalColumn(getName(), value);
    }
}
