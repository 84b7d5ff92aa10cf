// Stand-in for com.jidesoft.grid.SortableTableModel (JIDE Grids, commercial, no registry serves it): shows the rows of a table model sorted by columns.
package com.jidesoft.grid;

import javax.swing.event.EventListenerList;
import javax.swing.table.TableModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows the rows of a table model sorted by its sorting columns: by the first, rows equal there by
 * the second, and so on; rows equal in all keep their order. Cells are compared with
 * {@link #getComparator(int)}: by default comparable values naturally, others by their text, and
 * empty cells first.
 */
public class SortableTableModel extends DefaultTableModelWrapper implements ISortableTableModel {

    private final List<SortItem> sortingColumns = new ArrayList<>();
    private final Set<Integer> unsortableColumns = new HashSet<>();
    private final EventListenerList sortListeners = new EventListenerList();

    public SortableTableModel(TableModel model) {
        super(model);
        refresh();
    }

    @Override
    protected int[] computeIndexes() {
        if (sortingColumns.isEmpty()) {
            return null;
        }
        TableModel model = getActualModel();
        Integer[] rows = new Integer[model.getRowCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = i;
        }
        List<SortItem> keys = new ArrayList<>(sortingColumns);
        Arrays.sort(rows, (a, b) -> {
            for (SortItem key : keys) {
                if (key.getColumn() >= model.getColumnCount()) {
                    continue;
                }
                int c = compareCells(key.getColumn(), model.getValueAt(a, key.getColumn()), model.getValueAt(b, key.getColumn()));
                if (c != 0) {
                    return key.isAscending() ? c : -c;
                }
            }
            return 0;
        });
        return Arrays.stream(rows).mapToInt(Integer::intValue).toArray();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private int compareCells(int column, Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return compare(a, b, column);
    }

    /**
     * @return how two cells of the column compare (never called with null cells); by default with
     * {@link #getComparator(int)}
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected int compare(Object o1, Object o2, int column) {
        Comparator comparator = getComparator(column);
        return comparator.compare(o1, o2);
    }

    /**
     * @return how the cells of the column compare (never given null cells)
     */
    public Comparator<?> getComparator(int column) {
        // This stub compares Comparable cells of the same class naturally and all other cells by
        // case-insensitive text. JIDE's SortableTableModel instead looks up each column's
        // comparator by the column's class in its ObjectComparatorManager.
        return (Object a, Object b) -> {
            if (a instanceof Comparable && a.getClass().isInstance(b)) {
                @SuppressWarnings("unchecked")
                int c = ((Comparable<Object>) a).compareTo(b);
                return c;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(a.toString(), b.toString());
        };
    }

    private void resort() {
        SortEvent event = new SortEvent(this);
        for (SortListener l : sortListeners.getListeners(SortListener.class)) {
            l.sortChanging(event);
        }
        refresh();
        for (SortListener l : sortListeners.getListeners(SortListener.class)) {
            l.sortChanged(event);
        }
    }

    public void addSortListener(SortListener l) {
        sortListeners.add(SortListener.class, l);
    }

    public void removeSortListener(SortListener l) {
        sortListeners.remove(SortListener.class, l);
    }

    private SortItem itemOf(int column) {
        for (SortItem item : sortingColumns) {
            if (item.getColumn() == column) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean isColumnSorted(int column) {
        return itemOf(column) != null;
    }

    @Override
    public boolean isColumnAscending(int column) {
        SortItem item = itemOf(column);
        return item == null || item.isAscending();
    }

    @Override
    public void sortColumn(int column, boolean reset, boolean ascending) {
        if (!isColumnSortable(column)) {
            return;
        }
        if (reset) {
            sortingColumns.clear();
        } else {
            sortingColumns.remove(itemOf(column));
        }
        sortingColumns.add(new SortItem(column, ascending));
        resort();
    }

    @Override
    public void unsortColumn(int column) {
        SortItem item = itemOf(column);
        if (item != null) {
            sortingColumns.remove(item);
            resort();
        }
    }

    @Override
    public void reverseColumnSortOrder(int column) {
        SortItem item = itemOf(column);
        if (item != null) {
            sortingColumns.set(sortingColumns.indexOf(item), new SortItem(column, !item.isAscending()));
            resort();
        }
    }

    @Override
    public List<SortItem> getSortingColumns() {
        return Collections.unmodifiableList(new ArrayList<>(sortingColumns));
    }

    @Override
    public void setSortingColumns(List<SortItem> columns) {
        sortingColumns.clear();
        if (columns != null) {
            sortingColumns.addAll(columns);
        }
        resort();
    }

    @Override
    public boolean isColumnSortable(int column) {
        return !unsortableColumns.contains(column);
    }

    @Override
    public void setColumnSortable(int column, boolean sortable) {
        if (sortable) {
            unsortableColumns.remove(column);
        } else {
            unsortableColumns.add(column);
        }
    }

    /**
     * @return the index at which the row of the actual model is shown
     */
    public int getSortedRowAt(int actualRow) {
        return getVisualRowAt(actualRow);
    }
}
