/*
 * Computes sizes by repeating FlowLayout's row wrapping against a width taken from the enclosing
 * JViewport when there is one, while FlowLayout itself still places the components. Preferred and
 * minimum sizes share one pass that differs only in which child size it reads.
 */
package com.garvozo.ignition.client.util.gui;

import javax.swing.JViewport;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A FlowLayout for a panel in a vertically scrolling pane: rows wrap at the width of the
 * viewport (or of the container), and the preferred height is that of all wrapped rows, so the
 * pane scrolls vertically instead of growing sideways.
 */
public class VerticalScrollingFlowLayout extends FlowLayout {

    public VerticalScrollingFlowLayout(int align, int hgap, int vgap) {
        super(align, hgap, vgap);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        Dimension d = layoutSize(target, false);
        // The width is reduced by hgap + 1; e.g. rows 200 wide with no insets and hgap 5 give 210,
        // so the minimum is 204.
        d.width -= getHgap() + 1;
        return d;
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        synchronized (target.getTreeLock()) {
            int targetWidth = target.getWidth();
            Container parent = target.getParent();
            // Inside a viewport the visible width, not the panel's own, decides where rows wrap.
            if (parent instanceof JViewport) {
                targetWidth = parent.getWidth();
            }
            // Before the first layout the width is 0; treating it as unlimited puts every
            // component on one row.
            if (targetWidth <= 0) {
                targetWidth = Integer.MAX_VALUE;
            }
            Insets insets = target.getInsets();
            int hgap = getHgap();
            int vgap = getVgap();
            int maxWidth = targetWidth - (insets.left + insets.right + hgap * 2);

            Dimension dim = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component m : target.getComponents()) {
                if (!m.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
                // A row breaks only once it holds a component, so one wider than maxWidth gets its
                // own row; e.g. maxWidth 100 with widths 60 and 50 gives two rows.
                if (rowWidth + d.width > maxWidth && rowWidth > 0) {
                    dim.width = Math.max(dim.width, rowWidth);
                    dim.height += rowHeight + vgap;
                    rowWidth = 0;
                    rowHeight = 0;
                }
                if (rowWidth != 0) {
                    rowWidth += hgap;
                }
                rowWidth += d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            // The loop closes a row only when the next component overflows it, so the last row is
            // added here.
            dim.width = Math.max(dim.width, rowWidth);
            dim.height += rowHeight;
            dim.width += insets.left + insets.right + hgap * 2;
            dim.height += insets.top + insets.bottom + vgap * 2;
            return dim;
        }
    }
}
