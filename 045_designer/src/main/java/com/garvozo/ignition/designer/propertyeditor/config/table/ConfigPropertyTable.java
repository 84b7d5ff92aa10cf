package com.garvozo.ignition.designer.propertyeditor.config.table;

import com.jidesoft.grid.PropertyTable;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventObject;

/**
 * Specialized table for the use of the ConfigurationPanel.
 */
public class ConfigPropertyTable extends PropertyTable {

    public ConfigPropertyTable() {
        super();

        // Ends the edit when focus leaves the table so a half-typed value is not left pending.
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        setPreferredScrollableViewportSize(new Dimension(100, 100));
        setRowHeight(20);

        // start editing on a single click
        setClickCountToStart(1);
    }

    /**
     * A double-click on the left-hand column is handed to {@link #columnZeroDoubleClicked(int)} instead of
     * starting an editor.
     */
    @Override
    public boolean editCellAt(int row, int col, EventObject e) {

        // Only mouse-triggered edits in the name column are intercepted; keyboard and programmatic
        // edits fall through.
        if (col == 0 && e instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent) e;

            if (mouseEvent.getClickCount() == 2) {
                columnZeroDoubleClicked(row);

                // return false so no editor starts.
                return false;
            }
        }

        return super.editCellAt(row, col, e);
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void columnZeroDoubleClicked(int row) {

    }

    /**
     * No tooltip is shown for the value column.
     */
    public String getToolTipText(MouseEvent e) {
        Point cell = getCellAt(e.getPoint());
        // Column 1 is the value column; every other column keeps the inherited tooltip.
        if (cell.x == 1) {
            return null;
        }

        return super.getToolTipText(e);
    }
}
