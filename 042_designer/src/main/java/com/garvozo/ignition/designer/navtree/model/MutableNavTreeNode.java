/*
 * Tree node whose children can be added at runtime. addChild performs the insertion on the Swing
 * event thread. The insertion installs the child, appends it, re-sorts the children (unless
 * sorting is turned off), marks the children as loaded and reloads the node.
 */
package com.garvozo.ignition.designer.navtree.model;

import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.SwingUtilities;

public abstract class MutableNavTreeNode extends AbstractNavTreeNode {

    protected MutableNavTreeNode(boolean isModuleNode) {
        super(isModuleNode);
    }

    public void addChild(AbstractNavTreeNode node) {
        // Off the event thread the add is queued. The child is therefore not yet present when
        // addChild returns.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> add(node));
        }
        else {
            add(node);
        }
    }

    private void add(AbstractNavTreeNode node) {
        // The list is created lazily on the first add.
        if (children == null) {
            children = new ArrayList<>();
        }

        node.install(this);
        children.add(node);
        if (isChildrenSorted()) {
            children.sort(newComparator());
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

    public static final Comparator<AbstractNavTreeNode> BY_NAME
        = Comparator.comparing(AbstractNavTreeNode::getText, String.CASE_INSENSITIVE_ORDER);

    /**
     * Lower sort orders come first; for example, -50 precedes 0 whatever the names. Equal orders
     * fall back to case-insensitive text.
     */
    public static final Comparator<AbstractNavTreeNode> BY_SORT_ORDER
        = Comparator.comparingInt(AbstractNavTreeNode::getSortOrder).thenComparing(BY_NAME);
}
