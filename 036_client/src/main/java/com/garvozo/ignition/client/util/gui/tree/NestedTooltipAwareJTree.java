package com.garvozo.ignition.client.util.gui.tree;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A tree whose tooltips come from the part of the cell under the mouse, when the renderer is made
 * of several components with tooltips of their own (see {@link PanelBasedTreeCellRenderer}).
 * <p>
 * The renderer is shared by all rows and is laid out for whichever row was painted last, so for a
 * tooltip it is first rendered and laid out again for the row under the mouse.
 */
public class NestedTooltipAwareJTree extends JTree {

    public NestedTooltipAwareJTree() {
        // JTree asks for per-event tooltips only once it is registered with the tooltip manager.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        TreePath path = event == null ? null : getPathForLocation(event.getX(), event.getY());
        TreeCellRenderer renderer = getCellRenderer();
        if (path == null || renderer == null) {
            return super.getToolTipText(event);
        }

        int row = getRowForPath(path);
        Object value = path.getLastPathComponent();
        // The shared renderer holds whatever row was painted last, so it is rendered again for the
        // row under the mouse.
        Component c = renderer.getTreeCellRendererComponent(this, value, isRowSelected(row), isExpanded(row),
            getModel().isLeaf(value), row, row == getLeadSelectionRow());
        if (!(c instanceof JComponent rendererComponent)) {
            return super.getToolTipText(event);
        }

        Rectangle bounds = getPathBounds(path);
        // The renderer is not in a showing hierarchy, so nothing lays it out. It is sized to the
        // cell and laid out here; otherwise its children keep the sizes of the previous row.
        rendererComponent.setBounds(0, 0, bounds.width, bounds.height);
        layout(rendererComponent);

        // Converts to cell coordinates: the mouse at (130, 45) over a cell at (40, 36) gives (90,
        // 9).
        Point p = new Point(event.getX() - bounds.x, event.getY() - bounds.y);
        Component under = SwingUtilities.getDeepestComponentAt(rendererComponent, p.x, p.y);
        String tip = null;
        // A child without a tooltip falls back to the renderer's own tooltip, and then to the
        // tree's.
        if (under instanceof JComponent jc && under != rendererComponent) {
            tip = jc.getToolTipText();
        }
        if (tip == null) {
            tip = rendererComponent.getToolTipText();
        }
        return tip != null ? tip : super.getToolTipText(event);
    }

    /**
     * Each container is laid out before its children, so the children have their sizes before they
     * lay out their own.
     */
    private static void layout(Container container) {
        container.doLayout();
        for (Component child : container.getComponents()) {
            if (child instanceof Container childContainer) {
                layout(childContainer);
            }
        }
    }
}
