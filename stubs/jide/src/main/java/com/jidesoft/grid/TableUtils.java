// Stand-in for com.jidesoft.grid.TableUtils (JIDE Grids, commercial, no registry serves it): helpers for tables.
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import java.awt.Component;

/**
 * Table helpers.
 */
public final class TableUtils {

    private static final int PADDING = 8;

    private TableUtils() {
    }

    /**
     * Sets the preferred width of every column to the width of its widest cell or header.
     */
    public static void autoResizeAllColumns(JTable table) {
        for (int c = 0; c < table.getColumnCount(); c++) {
            TableColumn column = table.getColumnModel().getColumn(c);
            int width = 0;
            TableCellRenderer headerRenderer = column.getHeaderRenderer();
            if (headerRenderer == null && table.getTableHeader() != null) {
                headerRenderer = table.getTableHeader().getDefaultRenderer();
            }
            if (headerRenderer != null) {
                Component h = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, c);
                width = h.getPreferredSize().width;
            }
            for (int r = 0; r < table.getRowCount(); r++) {
                Component cell = table.prepareRenderer(table.getCellRenderer(r, c), r, c);
                width = Math.max(width, cell.getPreferredSize().width);
            }
            column.setPreferredWidth(Math.min(Math.max(width + PADDING, column.getMinWidth()), column.getMaxWidth()));
        }
    }
}
