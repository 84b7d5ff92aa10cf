package com.garvozo.ignition.client.util.gui.tree;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;

/**
 * A JTree that scrolls while something is dragged near its visible edges (drag and drop's
 * Autoscroll), so that a drop target outside the visible part can be reached.
 */
public class AutoscrollingJTree extends JTree implements Autoscroll {

    /** How near the visible edge (in pixels) a drag starts scrolling. */
    private static final int MARGIN = 12;

    public AutoscrollingJTree() {
        super();
    }

    public AutoscrollingJTree(TreeModel model) {
        super(model);
    }

    @Override
    public Insets getAutoscrollInsets() {
        // The insets are the tree's hidden margins plus MARGIN. Outer is the tree's bounds in its
        // parent's coordinates; inner is the parent's bounds (the visible area when the parent is
        // a viewport). Scrolled down 200 px (outer.y = -200, inner.y = 0), the top inset is 0 +
        // 200 + 12 = 212.
        Rectangle outer = getBounds();
        Rectangle inner = getParent() == null ? outer : getParent().getBounds();
        return new Insets(inner.y - outer.y + MARGIN, inner.x - outer.x + MARGIN,
            outer.height - inner.height - inner.y + outer.y + MARGIN,
            outer.width - inner.width - inner.x + outer.x + MARGIN);
    }

    @Override
    public void autoscroll(Point cursor) {
        int row = getClosestRowForLocation(cursor.x, cursor.y);
        // Only -1 when the tree has no rows, so there is nothing to scroll to.
        if (row < 0) {
            return;
        }
        Rectangle visible = getVisibleRect();
        // Within MARGIN of an edge, one more row beyond the cursor is revealed. The row is clamped
        // to 0 .. getRowCount() - 1.
        if (cursor.y <= visible.y + MARGIN) {
            row = Math.max(0, row - 1);
        } else if (cursor.y >= visible.y + visible.height - MARGIN) {
            row = Math.min(getRowCount() - 1, row + 1);
        }
        scrollRowToVisible(row);
    }
}
