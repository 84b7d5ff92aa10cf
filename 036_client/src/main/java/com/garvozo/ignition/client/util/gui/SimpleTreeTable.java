package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A simpler version of a treetable.
 */
public class SimpleTreeTable extends JScrollPane {
    /**
     * Scroll pane with the tree as row header and the table as view. Their vertical positions are
     * kept equal, and the header corner can be dragged to resize the tree.
     */
    public static final Color GRID_COLOR = UIManager.getColor("Table.gridColor");
    /**
     * -1 means no width was dragged, so the preferred width is used, at least minTreeWidth. After
     * a drag, the dragged width is used with an 8 px floor, ignoring minTreeWidth, until
     * resetTreeWidth().
     */
    private int treeWidth = -1;
    private int minTreeWidth = 64;

    public SimpleTreeTable(JTree tree, JTable table, String treeHeaderText) {
        this(tree, table, treeHeaderText, 22);
    }

    /**
     * Creates a scroll pane with a tree as the rowHeader. The tree and table
     * must be prepared so that they can be visually aligned. Minimally this
     * means the row heights must be consistent, but preferrably horizontal
     * guidelines should be removed, probably a good idea to add vertical
     * guidelines for the table.
     *
     * @param tree           the tree to use
     * @param table          the table to use
     * @param treeHeaderText The text to have in the top left corner above the tree,
     *                       same as the column heading for the nodes.
     * @param rowHeight      the height to make each row in the tree and the table
     */
    public SimpleTreeTable(JTree tree, JTable table, String treeHeaderText, int rowHeight) {
        table.setShowHorizontalLines(false);
        table.getTableHeader().setDefaultRenderer(new SimpleHeaderRenderer());
        table.setBorder(new MatteBorder(0, 1, 0, 0, GRID_COLOR));

        // Tree and table rows only line up when both use the same row height.
        tree.setRowHeight(rowHeight);
        table.setRowHeight(rowHeight);

        setRowHeader(new JViewport() {
            @Override
            public Dimension getPreferredSize() {
                Dimension prefSize = super.getPreferredSize();
                if (treeWidth >= 0) {
                    // A drag down to 3 px still yields 8 px, leaving the resize handle reachable.
                    return new Dimension(Math.max(8, treeWidth), prefSize.height);
                } else {
                    return new Dimension(Math.max(minTreeWidth, prefSize.width), prefSize.height);
                }
            }
        });
        setViewportView(table);
        setCorner(UPPER_LEFT_CORNER, new TreeHeader(treeHeaderText));

        setRowHeaderView(tree);

        // Each listener copies y only when the two differ. Moving the other port fires its
        // listener, which then finds them equal and stops, so they do not loop.
        getViewport().addChangeListener(e -> {
            // viewport's view port has changed, probably due to scrolling
            int viewportY = getViewport().getViewPosition().y;
            int rowHeaderY = getRowHeader().getViewPosition().y;
            if (viewportY != rowHeaderY) {
                getRowHeader().setViewPosition(new Point(0, viewportY));
            }
        });

        getRowHeader().addChangeListener(e -> {
            // row header port has changed, probably due to scrolling
            int viewportY = getViewport().getViewPosition().y;
            int rowHeaderY = getRowHeader().getViewPosition().y;
            if (viewportY != rowHeaderY) {
                getViewport().setViewPosition(new Point(getViewport().getViewPosition().x, rowHeaderY));
            }
        });
    }

    /**
     * We're adding a little extra border on top of the vertical scrollbar so that
     * it doesn't run onto the table header.
     *
     * @param verticalScrollBar the scrollbar to install
     */
    @Override
    public void setVerticalScrollBar(JScrollBar verticalScrollBar) {
        verticalScrollBar.setBorder(new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500));
        super.setVerticalScrollBar(verticalScrollBar);
    }

    public int getMinTreeWidth() {
        return minTreeWidth;
    }

    public void setMinTreeWidth(int minTreeWidth) {
        this.minTreeWidth = minTreeWidth;
    }

    public void resetTreeWidth() {
        treeWidth = -1;
        revalidate();
    }

    /**
     * A bit of a custom panel used to style the top-left corner above the tree row header.
     */
    private class TreeHeader extends JPanel {
        TreeHeader(String text) {
            super(new BorderLayout());
            JLabel label = new JLabel(text);
            label.setHorizontalAlignment(SwingConstants.CENTER);
            label.setOpaque(false);

            JLabel resizer = new JLabel();
            resizer.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            resizer.setOpaque(false);
            // This 8 px strip on the east edge is the drag handle for the tree width.
            resizer.setPreferredSize(new Dimension(8, 1));

            add(label, "Center");
            add(resizer, "East");

            // An 8 px white band over a 1 px grid line, matching the column header borders so the
            // corner lines up with them.
            setBorder(IgnitionSwingUtilities.compoundBorder(
                    new MatteBorder(0, 0, 8, 0, Color.WHITE),
                    new MatteBorder(0, 0, 1, 0, GRID_COLOR)));
            setOpaque(true);
            setBackground(IgnitionLookAndFeel.Colors.Base100);

            new CommonMouseAdapter() {
                int startWidth;
                Point startPt;

                @Override
                protected void onDragStart(MouseEvent event, Point start, Point end, Rectangle bounds, int button) {
                    // Points are converted to scroll pane coordinates because the handle itself
                    // moves while the width changes. Starting at 120 and dragging 30 px right
                    // gives 150.
                    startWidth = getRowHeader().getPreferredSize().width;
                    startPt = SwingUtilities.convertPoint(resizer, start, SimpleTreeTable.this);
                }

                @Override
                protected void onDrag(MouseEvent event, Point start, Point end, Rectangle bounds, int button) {
                    Point endPt = SwingUtilities.convertPoint(resizer, end, SimpleTreeTable.this);
                    int delta = endPt.x - startPt.x;
                    treeWidth = startWidth + delta;
                    TreeHeader.this.revalidate();
                }
            }.install(resizer);
        }

        /**
         * Always reports opaque so the background is painted even if setOpaque(false) is called
         * later.
         */
        @Override
        public boolean isOpaque() {
            return true;
        }
    }

    /**
     * Fairly generic TableCellRenderer that works for either row or col headers.
     */
    private static class SimpleHeaderRenderer extends DefaultTableCellRenderer {
        /**
         * The first column draws both side lines and the rest only the right one, so neighbouring
         * headers share one line.
         */
        static Border BORDER_FIRST = IgnitionSwingUtilities.compoundBorder(
                new MatteBorder(0, 1, 0, 1, GRID_COLOR),
                new MatteBorder(0, 0, 8, 0, Color.WHITE),
                new MatteBorder(0, 0, 1, 0, GRID_COLOR));

        static Border BORDER_REST = IgnitionSwingUtilities.compoundBorder(
                new MatteBorder(0, 0, 0, 1, GRID_COLOR),
                new MatteBorder(0, 0, 8, 0, Color.WHITE),
                new MatteBorder(0, 0, 1, 0, GRID_COLOR));

        public SimpleHeaderRenderer() {
            setHorizontalAlignment(SwingConstants.CENTER);
            setForeground(Color.BLACK);
            setBackground(UIManager.getColor("Panel.background"));
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            // One renderer instance serves every header cell, so the border is chosen anew on each
            // call.
            setBorder(column == 0 ? BORDER_FIRST : BORDER_REST);
            setValue(value);
            return this;
        }
    }
}
