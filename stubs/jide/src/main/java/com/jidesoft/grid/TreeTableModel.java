// Stand-in for com.jidesoft.grid.TreeTableModel (JIDE Grids, commercial, no registry serves it): a table model of rows in a tree.
package com.jidesoft.grid;

import javax.swing.table.AbstractTableModel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table model whose rows form a tree: the original (top-level) rows, and under each expanded
 * {@link ExpandableRow} its children. The table shows the rows in tree order, skipping the children
 * of collapsed rows. Cell values come from the rows; subclasses give the columns.
 *
 * @param <T> the type of the top-level rows
 */
public abstract class TreeTableModel<T extends Row> extends AbstractTableModel {

    private final List<T> originalRows = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    private boolean autoExpand;

    public TreeTableModel() {
    }

    public TreeTableModel(List<? extends T> rows) {
        setOriginalRows(rows);
    }

    /**
     * Replaces all rows.
     */
    public void setOriginalRows(List<? extends T> rows) {
        originalRows.clear();
        if (rows != null) {
            originalRows.addAll(rows);
        }
        if (autoExpand) {
            originalRows.forEach(r -> expandAll(r, true));
        }
        rebuild();
        fireTableDataChanged();
    }

    public List<T> getOriginalRows() {
        return Collections.unmodifiableList(originalRows);
    }

    /**
     * @return the rows as the table shows them
     */
    public List<Row> getRows() {
        return Collections.unmodifiableList(rows);
    }

    public boolean isAutoExpand() {
        return autoExpand;
    }

    /**
     * @param autoExpand whether rows are expanded (all the way down) when they are set
     */
    public void setAutoExpand(boolean autoExpand) {
        this.autoExpand = autoExpand;
        if (autoExpand && !originalRows.isEmpty()) {
            originalRows.forEach(r -> expandAll(r, true));
            rebuild();
            fireTableDataChanged();
        }
    }

    private void rebuild() {
        rows.clear();
        for (T row : originalRows) {
            add(row);
        }
    }

    private void add(Row row) {
        rows.add(row);
        if (row instanceof Expandable e && e.isExpanded() && e.getChildren() != null) {
            for (Object child : e.getChildren()) {
                if (child instanceof Row r) {
                    if (r.getParent() == null && e instanceof Expandable) {
                        r.setParent(e);
                    }
                    add(r);
                }
            }
        }
    }

    private static void expandAll(Row row, boolean expanded) {
        if (row instanceof Expandable e) {
            if (e.hasChildren() || !expanded) {
                e.setExpanded(expanded);
            }
            if (e.getChildren() != null) {
                for (Object child : e.getChildren()) {
                    if (child instanceof Row r) {
                        expandAll(r, expanded);
                    }
                }
            }
        }
    }

    /**
     * Lays the rows out again after rows were expanded, collapsed or given other children.
     */
    public void refresh() {
        rebuild();
        fireTableDataChanged();
    }

    /**
     * @return the row the table shows at the index, or null if there is none
     */
    public Row getRowAt(int rowIndex) {
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    /**
     * @return the index at which the table shows the row, or -1
     */
    public int getRowIndex(Row row) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return how deep the row hangs: 0 for a top-level row
     */
    public int getLevel(Row row) {
        int level = 0;
        for (Expandable p = row.getParent(); p instanceof Row r; p = r.getParent()) {
            level++;
        }
        return level;
    }

    public void expandRow(Row row, boolean expanded) {
        if (row instanceof Expandable e && e.isExpanded() != expanded) {
            e.setExpanded(expanded);
            refresh();
        }
    }

    public void expandAll() {
        originalRows.forEach(r -> expandAll(r, true));
        refresh();
    }

    public void collapseAll() {
        originalRows.forEach(r -> expandAll(r, false));
        refresh();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Row row = getRowAt(rowIndex);
        return row == null ? null : row.getValueAt(columnIndex);
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        Row row = getRowAt(rowIndex);
        if (row != null) {
            row.setValueAt(value, columnIndex);
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        Row row = getRowAt(rowIndex);
        return row != null && row.isCellEditable(columnIndex);
    }

    /**
     * @return the type of the cell's values: the row's, else the column's
     */
    public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
        Row row = getRowAt(rowIndex);
        Class<?> type = row == null ? null : row.getCellClassAt(columnIndex);
        return type != null ? type : getColumnClass(columnIndex);
    }

    /**
     * @return the editor context of the cell: the row's, else the default
     */
    public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
        Row row = getRowAt(rowIndex);
        EditorContext context = row == null ? null : row.getEditorContextAt(columnIndex);
        return context != null ? context : EditorContext.DEFAULT_CONTEXT;
    }
}
