/*
 * Tree cell renderer that also accepts badges, placed by default or with a top-position flag.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.util.gui.tree.Badge;

import javax.swing.tree.TreeCellRenderer;

public interface BadgeTreeCellRenderer extends TreeCellRenderer {
    public void addBadge(Badge badge);

    public void addBadge(Badge badge, boolean topPosition);
}
