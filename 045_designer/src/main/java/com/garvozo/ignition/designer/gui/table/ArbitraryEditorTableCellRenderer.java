package com.garvozo.ignition.designer.gui.table;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a cell with the component of a cell editor, for editors whose values have no fitting
 * renderer of their own, so that a cell looks the same whether or not it is being edited.
 */
public class ArbitraryEditorTableCellRenderer implements TableCellRenderer {
    private final TableCellEditor editor;

    public ArbitraryEditorTableCellRenderer(TableCellEditor editor) {
        this.editor = editor;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        // The editor's component is configured anew for each rendered cell, so rendering changes
        // that component's state. hasFocus is dropped because editors take no focus flag.
        return editor.getTableCellEditorComponent(table, value, isSelected, row, column);
    }
}
