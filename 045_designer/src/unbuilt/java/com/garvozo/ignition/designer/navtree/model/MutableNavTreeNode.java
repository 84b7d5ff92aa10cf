/*
 * Lets callers add child nodes to a navigation tree node from any thread. By default the child
 * list is kept sorted by sort order, then by case-insensitive text; a subclass can turn sorting
 * off or supply another comparator.
 */
package com.garvozo.ignition.designer.navtree.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.SwingUtilities;

public abstract class MutableNavTreeNode extends AbstractNavTreeNode {

    public void addChild(AbstractNavTreeNode node) {
        // Off the event dispatch thread the add is queued with invokeLater, so the child is not
        // yet present when this call returns.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> add(node));
        } else {
            add(node);
        }
    }

    private void add(AbstractNavTreeNode node) {
        if (children == null) {
            children = new ArrayList<>();
        }

        // The node is installed before it enters the list, and the whole list is re-sorted after
        // each add.
        node.install(this);
        children.add(node);

        if (isChildrenSorted()) {
            Collections.sort(children, newComparator());
        }

        childrenLoaded = true;

        reload();
    }

    protected boolean isChildrenSorted() {
        return true;
    }

    protected Comparator<AbstractNavTreeNode> newComparator() {
        return BY_SORT_ORDER;
    }

    public static final Comparator<AbstractNavTreeNode> BY_NAME = (o1, o2) -> o1.getText().compareToIgnoreCase(o2.getText());
    /**
     * Lower sort order comes first, and ties compare text ignoring case. Example: sort orders -50
     * and 0 put the -50 node first.
     */
    public static final Comparator<AbstractNavTreeNode> BY_SORT_ORDER = (o1, o2) -> {
        if (o1.getSortOrder() == o2.getSortOrder()) {
            return o1.getText().compareToIgnoreCase(o2.getText());
        } else {
            return new Integer(o1.getSortOrder()).compareTo(o2.getSortOrder());
        }
    };
}
