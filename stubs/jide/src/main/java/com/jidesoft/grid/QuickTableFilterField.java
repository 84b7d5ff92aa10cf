// Stand-in for com.jidesoft.grid.QuickTableFilterField (JIDE Grids, commercial, no registry serves it): a quick filter over a table model.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import java.util.ArrayList;
import java.util.List;

/**
 * A {@link QuickFilterField} that filters the rows of a table model: {@link #getDisplayTableModel()}
 * shows the rows of the model set with {@link #setTableModel(TableModel)} in which one of the
 * filtered columns (all columns unless {@link #setColumnIndices(int[])} was called) passes the filter.
 */
public class QuickTableFilterField extends QuickFilterField {

    private TableModel tableModel;
    private int[] columnIndices;
    private final FilteredTableModel displayModel = new FilteredTableModel();

    public QuickTableFilterField() {
    }

    public QuickTableFilterField(TableModel tableModel) {
        setTableModel(tableModel);
    }

    public void setTableModel(TableModel tableModel) {
        if (this.tableModel != null) {
            this.tableModel.removeTableModelListener(displayModel);
        }
        this.tableModel = tableModel;
        if (tableModel != null) {
            tableModel.addTableModelListener(displayModel);
        }
        displayModel.refilter();
    }

    public TableModel getTableModel() {
        return tableModel;
    }

    /**
     * @return the filtered view of the table model
     */
    public TableModel getDisplayTableModel() {
        return displayModel;
    }

    public int[] getColumnIndices() {
        return columnIndices;
    }

    public void setColumnIndices(int[] columnIndices) {
        this.columnIndices = columnIndices == null ? null : columnIndices.clone();
        displayModel.refilter();
    }

    @Override
    public void applyFilter(String text) {
        displayModel.refilter();
    }

    /**
     * @return the index in the table model of the row at the given index of the display model
     */
    public int getActualRowAt(int displayRow) {
        return displayModel.rows.get(displayRow);
    }

    private class FilteredTableModel extends AbstractTableModel implements javax.swing.event.TableModelListener, TableModelWrapper {
        private List<Integer> rows = new ArrayList<>();

        @Override
        public TableModel getActualModel() {
            return tableModel;
        }

        @Override
        public int getActualRowAt(int row) {
            return row >= 0 && row < rows.size() ? rows.get(row) : -1;
        }

        @Override
        public int getVisualRowAt(int actualRow) {
            return rows.indexOf(actualRow);
        }

        void refilter() {
            List<Integer> result = new ArrayList<>();
            if (tableModel != null) {
                Filter<String> filter = getFilter();
                int columns = tableModel.getColumnCount();
                for (int r = 0; r < tableModel.getRowCount(); r++) {
                    boolean pass = false;
                    if (columnIndices == null) {
                        for (int c = 0; c < columns && !pass; c++) {
                            pass = passes(filter, r, c);
                        }
                    } else {
                        for (int c : columnIndices) {
                            if (c >= 0 && c < columns && passes(filter, r, c)) {
                                pass = true;
                                break;
                            }
                        }
                    }
                    if (pass) {
                        result.add(r);
                    }
                }
            }
            rows = result;
            fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
        }

        private boolean passes(Filter<String> filter, int row, int column) {
            Object value = tableModel.getValueAt(row, column);
            return !filter.isValueFiltered(value == null ? null : value.toString());
        }

        @Override
        public void tableChanged(TableModelEvent e) {
            refilter();
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return tableModel == null ? 0 : tableModel.getColumnCount();
        }

        @Override
        public String getColumnName(int column) {
            return tableModel.getColumnName(column);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return tableModel.getColumnClass(column);
        }

        @Override
        public Object getValueAt(int row, int column) {
            return tableModel.getValueAt(rows.get(row), column);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return tableModel.isCellEditable(rows.get(row), column);
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            tableModel.setValueAt(value, rows.get(row), column);
        }
    }
}
