// Stand-in for com.jidesoft.tooltip.ExpandedTipUtils (JIDE Components, commercial, no registry serves it): shows the whole text of cut-off rows as a tooltip.
package com.jidesoft.tooltip;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Gives a tree a tooltip over each row that does not fit in view: the row's text, in full.
 */
public final class ExpandedTipUtils {

    private ExpandedTipUtils() {
    }

    public static void install(JTree tree) {
        javax.swing.ToolTipManager.sharedInstance().registerComponent(tree);
        tree.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                String tip = null;
                if (path != null) {
                    Rectangle row = tree.getPathBounds(path);
                    Rectangle visible = tree.getVisibleRect();
                    if (row != null && (row.x + row.width > visible.x + visible.width || row.x < visible.x)) {
                        int index = tree.getRowForPath(path);
                        Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, path.getLastPathComponent(),
                            tree.isRowSelected(index), tree.isExpanded(path), tree.getModel().isLeaf(path.getLastPathComponent()), index, false);
                        tip = c instanceof javax.swing.JLabel label ? label.getText() : tree.convertValueToText(path.getLastPathComponent(),
                            false, false, true, index, false);
                    }
                }
                ((JComponent) tree).setToolTipText(tip);
            }
        });
    }
}
