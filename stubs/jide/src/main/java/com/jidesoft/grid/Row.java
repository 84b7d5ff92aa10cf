// Stand-in for com.jidesoft.grid.Row (JIDE Grids, commercial, no registry serves it): a row of a tree table.
package com.jidesoft.grid;

/**
 * A row of a {@link TreeTableModel}: its cell values by column, and the row it hangs under.
 */
public interface Row {

    Object getValueAt(int columnIndex);

    void setValueAt(Object value, int columnIndex);

    boolean isCellEditable(int columnIndex);

    /**
     * @return the type of the cell's values, or null to use the column's
     */
    Class<?> getCellClassAt(int columnIndex);

    /**
     * @return the editor context of the cell, or null for the default
     */
    EditorContext getEditorContextAt(int columnIndex);

    /**
     * @return the row this row hangs under, or null for a top-level row
     */
    Expandable getParent();

    void setParent(Expandable parent);
}
