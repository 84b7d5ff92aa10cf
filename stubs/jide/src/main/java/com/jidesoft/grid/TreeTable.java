// Stand-in for com.jidesoft.grid.TreeTable (JIDE Grids, commercial, no registry serves it): a table whose rows form a tree.
package com.jidesoft.grid;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A table of a {@link TreeTableModel}: the cells of its tree column (the first) are indented by
 * the row's depth and, for rows with children, show an expanded or collapsed icon; a click on the
 * icon (or a double click on the row, when enabled) expands or collapses the row.
 */
public class TreeTable extends JideTable {

    private static final int INDENT = 16;

    private boolean showTreeLines = true;
    private boolean showLeafNodeTreeLines = true;
    private boolean doubleClickEnabled = true;
    private boolean hideMargin;
    private TableCellRenderer treeContentRenderer;
    private final TreeCell treeCell = new TreeCell();

    public TreeTable() {
        super();
        init();
    }

    public TreeTable(TableModel model) {
        super(model);
        init();
    }

    private void init() {
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = rowAtPoint(e.getPoint());
                int column = columnAtPoint(e.getPoint());
                if (row < 0 || column < 0 || convertColumnIndexToModel(column) != 0) {
                    return;
                }
                Row r = getRowAt(row);
                if (!(r instanceof Expandable ex) || !ex.isExpandable()) {
                    return;
                }
                Rectangle cell = getCellRect(row, column, false);
                int iconStart = cell.x + indentOf(r);
                boolean onIcon = e.getX() >= iconStart && e.getX() < iconStart + INDENT;
                if ((onIcon && e.getClickCount() == 1) || (doubleClickEnabled && e.getClickCount() == 2)) {
                    toggle(row);
                    e.consume();
                }
            }
        });
    }

    /**
     * @return the tree model in the table's chain of models, or null
     */
    public TreeTableModel<?> getTreeTableModel() {
        return findModel(TreeTableModel.class);
    }

    /**
     * @return the row shown at the index, or null
     */
    public Row getRowAt(int row) {
        TreeTableModel<?> model = getTreeTableModel();
        return model == null ? null : model.getRowAt(getActualRowAt(row));
    }

    /**
     * @return the index at which the row is shown, or -1
     */
    public int getRowIndex(Row row) {
        TreeTableModel<?> model = getTreeTableModel();
        return model == null ? -1 : getSortedRowAt(model.getRowIndex(row));
    }

    /**
     * Selects the row (and scrolls to it); a row not shown clears the selection.
     */
    public void setSelectedRow(Row row) {
        int index = getRowIndex(row);
        if (index < 0) {
            clearSelection();
        } else {
            getSelectionModel().setSelectionInterval(index, index);
            scrollRectToVisible(getCellRect(index, 0, true));
        }
    }

    public void expandRow(int row, boolean expanded) {
        TreeTableModel<?> model = getTreeTableModel();
        Row r = getRowAt(row);
        if (model != null && r != null) {
            Row selected = getSelectedRow() < 0 ? null : getRowAt(getSelectedRow());
            model.expandRow(r, expanded);
            if (selected != null) {
                setSelectedRow(selected);
            }
        }
    }

    private void toggle(int row) {
        Row r = getRowAt(row);
        if (r instanceof Expandable e) {
            expandRow(row, !e.isExpanded());
        }
    }

    public void expandAll() {
        TreeTableModel<?> model = getTreeTableModel();
        if (model != null) {
            model.expandAll();
        }
    }

    public void collapseAll() {
        TreeTableModel<?> model = getTreeTableModel();
        if (model != null) {
            model.collapseAll();
        }
    }

    public boolean isShowTreeLines() {
        return showTreeLines;
    }

    public void setShowTreeLines(boolean show) {
        this.showTreeLines = show;
        repaint();
    }

    public boolean isShowLeafNodeTreeLines() {
        return showLeafNodeTreeLines;
    }

    public void setShowLeafNodeTreeLines(boolean show) {
        this.showLeafNodeTreeLines = show;
        repaint();
    }

    public boolean isDoubleClickEnabled() {
        return doubleClickEnabled;
    }

    public void setDoubleClickEnabled(boolean enabled) {
        this.doubleClickEnabled = enabled;
    }

    public boolean isHideMargin() {
        return hideMargin;
    }

    /**
     * @param hide whether the tree column shows no indentation and no expand icons (its renderer
     *             then shows the state itself)
     */
    public void setHideMargin(boolean hide) {
        this.hideMargin = hide;
        repaint();
    }

    /**
     * @return the icon of an expanded row
     */
    public Icon getExpandedIcon(int row) {
        return UIManager.getIcon("Tree.expandedIcon");
    }

    /**
     * @return the icon of a collapsed row
     */
    public Icon getCollapsedIcon(int row) {
        return UIManager.getIcon("Tree.collapsedIcon");
    }

    /**
     * @return the renderer of the tree column's content (without indentation and icon)
     */
    protected TableCellRenderer createCellRenderer() {
        return new DefaultTableCellRenderer();
    }

    /**
     * @return how far, in pixels, each level of the tree is indented
     */
    public int getIndent() {
        return INDENT;
    }

    private int indentOf(Row row) {
        TreeTableModel<?> model = getTreeTableModel();
        return model == null ? 0 : model.getLevel(row) * INDENT;
    }

    @Override
    public TableCellRenderer getActualCellRenderer(int row, int column) {
        if (convertColumnIndexToModel(column) == 0 && getColumnModel().getColumn(column).getCellRenderer() == null
            && getTreeTableModel() != null) {
            if (treeContentRenderer == null) {
                treeContentRenderer = createCellRenderer();
            }
            return treeContentRenderer;
        }
        return super.getActualCellRenderer(row, column);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        TableCellRenderer content = getActualCellRenderer(row, column);
        if (hideMargin || convertColumnIndexToModel(column) != 0 || getTreeTableModel() == null) {
            return content;
        }
        return (table, value, selected, focus, r, c) -> {
            Component comp = content.getTableCellRendererComponent(table, value, selected, focus, r, c);
            return treeCell.prepare(comp, getRowAt(r), r);
        };
    }

    /**
     * The tree column's cell: the indentation and icon beside the content renderer's component.
     */
    private final class TreeCell extends JPanel {
        private Row row;
        private int rowIndex;
        private int indent;

        TreeCell() {
            super(new BorderLayout());
        }

        Component prepare(Component content, Row row, int rowIndex) {
            this.row = row;
            this.rowIndex = rowIndex;
            this.indent = row == null ? 0 : indentOf(row);
            removeAll();
            JComponent gap = new JComponent() {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(indent + INDENT, 1);
                }
            };
            add(gap, BorderLayout.WEST);
            add(content, BorderLayout.CENTER);
            setBackground(content.getBackground());
            setOpaque(true);
            if (content instanceof JComponent jc) {
                setToolTipText(jc.getToolTipText());
            }
            return this;
        }

        @Override
        protected void paintChildren(Graphics g) {
            super.paintChildren(g);
            if (row == null) {
                return;
            }
            boolean expandable = row instanceof Expandable e && e.isExpandable();
            int cy = getHeight() / 2;
            if (showTreeLines && (expandable || showLeafNodeTreeLines) && indent > 0) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(Color.LIGHT_GRAY);
                g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{1, 1}, 0));
                int x = indent - INDENT / 2;
                g2.drawLine(x, 0, x, cy);
                g2.drawLine(x, cy, indent + (expandable ? 2 : INDENT - 2), cy);
                g2.dispose();
            }
            if (expandable) {
                Icon icon = ((Expandable) row).isExpanded() ? getExpandedIcon(rowIndex) : getCollapsedIcon(rowIndex);
                if (icon != null) {
                    icon.paintIcon(this, g, indent + (INDENT - icon.getIconWidth()) / 2, cy - icon.getIconHeight() / 2);
                }
            }
        }
    }
}
