// Stand-in for com.jidesoft.grid.AbstractRow (JIDE Grids, commercial, no registry serves it): the base of tree table rows.
package com.jidesoft.grid;

/**
 * A read-only {@link Row}; subclasses give the values ({@link #getValueAt(int)}) and may make
 * cells editable by overriding {@link #isCellEditable(int)} and {@link #setValueAt(Object, int)}.
 */
public abstract class AbstractRow implements Row {

    private Expandable parent;

    /**
     * Rows are read-only unless a subclass says otherwise: a value edited into one of its cells
     * (a table may let cells be edited just to show their whole value) is dropped.
     */
    @Override
    public void setValueAt(Object value, int columnIndex) {
        // read-only: nothing to change
    }

    @Override
    public boolean isCellEditable(int columnIndex) {
        return false;
    }

    @Override
    public Class<?> getCellClassAt(int columnIndex) {
        Object value = getValueAt(columnIndex);
        return value == null ? null : value.getClass();
    }

    @Override
    public EditorContext getEditorContextAt(int columnIndex) {
        return null;
    }

    @Override
    public Expandable getParent() {
        return parent;
    }

    @Override
    public void setParent(Expandable parent) {
        this.parent = parent;
    }
}
