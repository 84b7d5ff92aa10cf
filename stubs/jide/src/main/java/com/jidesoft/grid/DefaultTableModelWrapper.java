// Stand-in for com.jidesoft.grid.DefaultTableModelWrapper (JIDE Grids, commercial, no registry serves it): the base of sorting and filtering table models.
package com.jidesoft.grid;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A {@link TableModelWrapper} that shows the rows of its actual model in the order of an index
 * array (all rows in their order when there is none). Subclasses compute the indexes in
 * {@link #computeIndexes()}, which runs again whenever the actual model changes.
 */
public class DefaultTableModelWrapper extends AbstractTableModel implements TableModelWrapper {

    private final TableModel model;
    private int[] indexes;
    private final TableModelListener listener = this::actualModelChanged;

    public DefaultTableModelWrapper(TableModel model) {
        this.model = model;
        model.addTableModelListener(listener);
    }

    @Override
    public TableModel getActualModel() {
        return model;
    }

    /**
     * @return the rows of the actual model to show, in order; null for all of them as they are
     */
    protected int[] computeIndexes() {
        return null;
    }

    /**
     * Computes the shown rows anew and tells the listeners.
     */
    public void refresh() {
        indexes = computeIndexes();
        fireTableDataChanged();
    }

    protected void actualModelChanged(TableModelEvent e) {
        indexes = computeIndexes();
        if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
            fireTableStructureChanged();
        } else {
            fireTableDataChanged();
        }
    }

    protected int[] getIndexes() {
        return indexes;
    }

    @Override
    public int getActualRowAt(int row) {
        if (indexes == null) {
            return row >= 0 && row < model.getRowCount() ? row : -1;
        }
        return row >= 0 && row < indexes.length ? indexes[row] : -1;
    }

    @Override
    public int getVisualRowAt(int actualRow) {
        if (indexes == null) {
            return actualRow >= 0 && actualRow < model.getRowCount() ? actualRow : -1;
        }
        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i] == actualRow) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getRowCount() {
        return indexes == null ? model.getRowCount() : indexes.length;
    }

    @Override
    public int getColumnCount() {
        return model.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return model.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        int actual = getActualRowAt(row);
        return actual < 0 ? null : model.getValueAt(actual, column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        int actual = getActualRowAt(row);
        if (actual >= 0) {
            model.setValueAt(value, actual, column);
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        int actual = getActualRowAt(row);
        return actual >= 0 && model.isCellEditable(actual, column);
    }
}
