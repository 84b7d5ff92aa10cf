package com.garvozo.ignition.client.util.gui.diagnostics;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.TableCellRenderer;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * A JTable of the diagnostics tabs: rows in alternating stripes, and the stripes continued in the
 * empty area below the last row, which the table fills down to the bottom of its viewport.
 */
public class PrettyTable extends JTable {

    private static final Color EVEN = IgnitionLookAndFeel.Colors.Base000;
    private static final Color ODD = IgnitionLookAndFeel.Colors.Base100;

    public PrettyTable() {
        setShowVerticalLines(false);
        setShowHorizontalLines(false);
        setGridColor(IgnitionLookAndFeel.Colors.Base200);
        // The table stretches to the viewport's height, so the area below the last row belongs to
        // the table and can be painted with stripes.
        setFillsViewportHeight(true);
    }

    /**
     * @return the stripe color of the row
     */
    protected Color colorForRow(int row) {
        return row % 2 == 0 ? EVEN : ODD;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component c = super.prepareRenderer(renderer, row, column);
        // Selected cells keep the renderer's selection background. Only unselected cells get a
        // stripe color.
        if (!isCellSelected(row, column)) {
            c.setBackground(colorForRow(row));
        }
        return c;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // The table follows the viewport's height only while its rows are shorter than the
        // viewport. Once the rows are taller, the table keeps its own height and scrolls.
        return getParent() instanceof JViewport && getParent().getHeight() > getPreferredSize().height;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        paintEmptyRows(g);
    }

    /**
     * Paints the stripes of the area below the last row.
     */
    protected void paintEmptyRows(Graphics g) {
        int rowCount = getRowCount();
        Rectangle clip = g.getClipBounds();
        // This is the bottom of the last row, or 0 when there are no rows. For example, 3 rows of
        // 16 px give 48, and the first empty stripe is row 3, in the odd color.
        int height = rowCount == 0 ? 0 : getCellRect(rowCount - 1, 0, true).y + getRowHeight(rowCount - 1);
        int rowHeight = getRowHeight();
        // The row index carries on past the real rows, so the stripes keep alternating. Empty rows
        // use the default row height and stop at the bottom of the clip.
        for (int y = height, row = rowCount; y < clip.y + clip.height; y += rowHeight, row++) {
            g.setColor(colorForRow(row));
            g.fillRect(clip.x, y, clip.width, rowHeight);
        }
    }
}
