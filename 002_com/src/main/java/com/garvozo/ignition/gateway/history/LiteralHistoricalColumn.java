package com.garvozo.ignition.gateway.history;

/**
 * A column that indicates that its value should be inserted into the query literally.  Be careful with this to always ensure
 * that the data source can handle the value EXACTLY as written.
 * If a value is not specified, then NULL is inserted.
 */
public class LiteralHistoricalColumn extends HistoricalColumn {

    private String value;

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
        // Always 1, so a literal column never sets the record's row count above 1 on its own.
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
    public HistoricalColumn copy() throws Exception {
        LiteralHistoricalColumn v = (LiteralHistoricalColumn) super.copy();
        v.setValue(getValue());
        return v;
    }
}
