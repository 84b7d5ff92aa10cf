// Stand-in for com.jidesoft.grid.ISortableTableModel (JIDE Grids, commercial, no registry serves it): a table model that sorts its rows by columns.
package com.jidesoft.grid;

import java.util.List;

/**
 * A table model whose rows are sorted by one or more columns, each ascending or descending.
 */
public interface ISortableTableModel extends TableModelWrapper {

    /**
     * One column of a sort and its direction.
     */
    class SortItem {
        private final int column;
        private final boolean ascending;

        public SortItem(int column, boolean ascending) {
            this.column = column;
            this.ascending = ascending;
        }

        public int getColumn() {
            return column;
        }

        public boolean isAscending() {
            return ascending;
        }

        @Override
        public String toString() {
            return column + (ascending ? " ascending" : " descending");
        }
    }

    boolean isColumnSorted(int column);

    boolean isColumnAscending(int column);

    /**
     * Sorts by the column.
     *
     * @param reset whether the column replaces the sort (otherwise it is added as the last key)
     */
    void sortColumn(int column, boolean reset, boolean ascending);

    void unsortColumn(int column);

    void reverseColumnSortOrder(int column);

    /**
     * Sorts an unsorted column ascending, reverses an ascending one and unsorts a descending one.
     *
     * @param extend whether the column is added to the sort (otherwise it replaces it)
     */
    default void toggleSortOrder(int column, boolean extend) {
        if (!isColumnSorted(column)) {
            sortColumn(column, !extend, true);
        } else if (isColumnAscending(column)) {
            reverseColumnSortOrder(column);
        } else {
            unsortColumn(column);
        }
    }

    List<SortItem> getSortingColumns();

    void setSortingColumns(List<SortItem> sortingColumns);

    boolean isColumnSortable(int column);

    void setColumnSortable(int column, boolean sortable);
}
