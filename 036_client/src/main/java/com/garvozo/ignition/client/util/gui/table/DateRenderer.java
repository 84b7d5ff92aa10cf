package com.garvozo.ignition.client.util.gui.table;

import javax.swing.table.DefaultTableCellRenderer;
import java.text.DateFormat;
import java.util.Date;

/**
 * Renders Date cells with a date format; other values as their text, null as empty.
 */
public class DateRenderer extends DefaultTableCellRenderer {

    private final DateFormat format;

    public DateRenderer(DateFormat format) {
        this.format = format;
    }

    @Override
    protected void setValue(Object value) {
        if (value instanceof Date) {
            // Subclasses of Date, such as java.sql.Timestamp, also go through the format.
            setText(format.format((Date) value));
        } else {
            setText(value == null ? "" : value.toString());
        }
    }
}
