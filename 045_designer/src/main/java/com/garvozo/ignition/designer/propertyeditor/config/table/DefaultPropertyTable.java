package com.garvozo.ignition.designer.propertyeditor.config.table;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Dimension;

import com.jidesoft.grid.PropertyTable;

/**
 * A property table with the designer's usual setup: values are committed when the table loses
 * focus, rows are 20 pixels high, the grid takes the designer's border colour and a cell starts
 * editing on a double click.
 */
public class DefaultPropertyTable extends PropertyTable {

    public DefaultPropertyTable() {
        super();
        // Editing stops when focus leaves the table, so a typed value is not lost when the user
        // clicks elsewhere.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // A small preferred viewport (100 by 100 pixels), so an enclosing scroll pane is sized by
        // its layout rather than by the row count.
        setPreferredScrollableViewportSize(new Dimension(100, 100));
        setRowHeight(20);
        setGridColor(IgnitionLookAndFeel.Colors.Base500);
        setClickCountToStart(2);
    }
}
