// Stand-in for com.jidesoft.grid.SortableTable (JIDE Grids, commercial, no registry serves it): a table sorted by clicking its column headers.
package com.jidesoft.grid;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

/**
 * A table whose rows are sorted by a {@link SortableTableModel}: the one in its model's chain of
 * wrapper models, or one it wraps its model in. A click on a column header sorts by that column
 * ascending, then descending, then not at all; with Ctrl (when several columns may sort) the
 * column is added to the sort. Sorted headers show the icon of {@link #createSortIcon(boolean)}.
 */
public class SortableTable extends JideTable {

    private boolean multiColumnSortable = true;
    private boolean showSortOrderNumber = true;
    private boolean ensureSelectedRowVisibleOnTogglingSort;

    public SortableTable() {
        super();
        init();
    }

    public SortableTable(TableModel model) {
        super(model);
        init();
    }

    private void init() {
        JTableHeader header = getTableHeader();
        if (header != null) {
            header.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e) && header.getCursor().getType() == java.awt.Cursor.DEFAULT_CURSOR) {
                        int column = header.columnAtPoint(e.getPoint());
                        if (column >= 0) {
                            toggleSort(convertColumnIndexToModel(column), e.isControlDown() && multiColumnSortable);
                        }
                    }
                }
            });
            TableCellRenderer base = header.getDefaultRenderer();
            header.setDefaultRenderer((table, value, selected, focus, row, column) -> {
                Component c = base.getTableCellRendererComponent(table, value, selected, focus, row, column);
                if (c instanceof JLabel label) {
                    ISortableTableModel sortable = getSortableTableModel();
                    int modelColumn = column < 0 ? column : convertColumnIndexToModel(column);
                    if (sortable != null && modelColumn >= 0 && sortable.isColumnSorted(modelColumn)) {
                        label.setIcon(createSortIcon(sortable.isColumnAscending(modelColumn)));
                        label.setHorizontalTextPosition(JLabel.LEADING);
                        List<ISortableTableModel.SortItem> items = sortable.getSortingColumns();
                        if (showSortOrderNumber && items.size() > 1) {
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).getColumn() == modelColumn) {
                                    label.setText(value + " (" + (i + 1) + ")");
                                }
                            }
                        }
                    } else {
                        label.setIcon(null);
                    }
                }
                return c;
            });
        }
    }

    /**
     * Wraps a model that has no sortable model in its chain in a {@link SortableTableModel}.
     */
    @Override
    public void setModel(TableModel model) {
        boolean sortable = false;
        for (TableModel m = model; m != null; m = m instanceof TableModelWrapper w ? w.getActualModel() : null) {
            if (m instanceof ISortableTableModel) {
                sortable = true;
                break;
            }
        }
        super.setModel(sortable ? model : new SortableTableModel(model));
    }

    /**
     * @return the sortable model in the table's chain of models
     */
    public ISortableTableModel getSortableTableModel() {
        return findModel(ISortableTableModel.class);
    }

    private void toggleSort(int column, boolean extend) {
        ISortableTableModel sortable = getSortableTableModel();
        if (sortable == null || !sortable.isColumnSortable(column)) {
            return;
        }
        int selected = getSelectedRow();
        int actualSelected = selected < 0 ? -1 : getActualRowAt(selected);
        if (!sortable.isColumnSorted(column)) {
            sortable.sortColumn(column, !extend, true);
        } else if (sortable.isColumnAscending(column)) {
            sortable.reverseColumnSortOrder(column);
        } else {
            sortable.unsortColumn(column);
        }
        if (actualSelected >= 0) {
            int row = getSortedRowAt(actualSelected);
            if (row >= 0) {
                getSelectionModel().setSelectionInterval(row, row);
                if (ensureSelectedRowVisibleOnTogglingSort) {
                    scrollRectToVisible(getCellRect(row, 0, true));
                }
            }
        }
        getTableHeader().repaint();
    }

    /**
     * @return the icon a sorted column's header shows
     */
    public Icon createSortIcon(boolean ascending) {
        return new ArrowIcon(ascending);
    }

    public boolean isMultiColumnSortable() {
        return multiColumnSortable;
    }

    public void setMultiColumnSortable(boolean multiColumnSortable) {
        this.multiColumnSortable = multiColumnSortable;
    }

    public boolean isShowSortOrderNumber() {
        return showSortOrderNumber;
    }

    /**
     * @param show whether the headers of a sort by several columns show each column's place in it
     */
    public void setShowSortOrderNumber(boolean show) {
        this.showSortOrderNumber = show;
    }

    public boolean isEnsureSelectedRowVisibleOnTogglingSort() {
        return ensureSelectedRowVisibleOnTogglingSort;
    }

    public void setEnsureSelectedRowVisibleOnTogglingSort(boolean ensure) {
        this.ensureSelectedRowVisibleOnTogglingSort = ensure;
    }

    private static final class ArrowIcon implements Icon {
        private final boolean up;

        ArrowIcon(boolean up) {
            this.up = up;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(c == null ? Color.DARK_GRAY : c.getForeground());
            int[] xs = {x, x + 8, x + 4};
            int[] ys = up ? new int[]{y + 6, y + 6, y + 1} : new int[]{y + 1, y + 1, y + 6};
            g.fillPolygon(xs, ys, 3);
        }

        @Override
        public int getIconWidth() {
            return 9;
        }

        @Override
        public int getIconHeight() {
            return 8;
        }
    }
}
