package com.garvozo.ignition.designer.tags.tree.action;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.BundleUtil;
import com.jidesoft.swing.JideMenu;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Menu that enables itself from the tree's selection. It listens on the selection model the tree
 * has at construction time.
 */
public abstract class AbstractTreeAwareMenu extends JideMenu implements TreeSelectionListener {
    private List<BrowseTreeNode> nodes;
    protected JTree tree;
    private TreeSelectionModel model;

    private boolean requireAllForEnable = true;
    private boolean hideOnDisabled = false;


    public AbstractTreeAwareMenu(JTree tree, String labelKey, Icon icon) {
        super(BundleUtil.get().getStringLenient(labelKey));
        setIcon(icon);

        nodes = Lists.newArrayList();
        this.tree = tree;

        model = tree.getSelectionModel();
        model.addTreeSelectionListener(this);
    }

    public void setRequireAllForEnable(boolean value) {
        this.requireAllForEnable = value;
    }

    /**
     * Turning hiding on makes visibility match the current enabled state at once. Turning it off
     * leaves visibility as it is.
     */
    public void setHideOnDisable(boolean value) {
        this.hideOnDisabled = value;
        if (value) {
            setVisible(isEnabled());
        }
    }

    /**
     * The maximum number of elements that can be selected for the action to be enabled.
     *
     * @return the maximum number of selected elements for the action to be enabled. Default
     *         is {@code Integer.MAX_VALUE}, effectively allowing any number of selections.
     */
    protected int maxSelectionCount() {
        return Integer.MAX_VALUE;
    }


    public void valueChanged(TreeSelectionEvent e) {
        // The node list is rebuilt on every selection change, and meta nodes are left out before
        // the enable check.
        nodes.clear();
        int count = model.getSelectionCount();
        // An empty selection, or one larger than maxSelectionCount, disables the menu and leaves
        // the node list empty.
        if (count > 0 && count <= maxSelectionCount()) {
            TreePath[] paths = model.getSelectionPaths();
            for (TreePath path : paths) {
                // Assumes every selected node is a BrowseTreeNode; any other node throws
                // ClassCastException.
                BrowseTreeNode node = (BrowseTreeNode) path.getLastPathComponent();
                if (!node.isMetaNode()) {
                    nodes.add(node);
                }
            }
            setEnabled(shouldBeEnabled(nodes));
        } else {
            setEnabled(false);
        }
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        if (hideOnDisabled)
            setVisible(b);
    }

    /**
     * All mode starts true, ANDs each node and stops at the first false, so an empty list enables.
     * Any mode starts false, ORs each node and stops at the first true, so an empty list disables.
     */
    protected boolean shouldBeEnabled(List<BrowseTreeNode> nodes) {
        boolean en = requireAllForEnable;
        for (BrowseTreeNode node : nodes) {
            if (requireAllForEnable) {
                en &= !node.isMetaNode() && shouldBeEnabled(node);
            } else {
                en |= !node.isMetaNode() && shouldBeEnabled(node);
            }

            if (requireAllForEnable) {
                if (!en) {
                    break;
                }
            } else {
                if (en) {
                    break;
                }
            }
        }
        return en;
    }

    /**
     * Override to determine whether or not the action should be enabled for a particular node in the tree.
     *
     * @param node the node
     * @return true if the action's state should reflect enabled for this node
     */
    protected abstract boolean shouldBeEnabled(BrowseTreeNode node);

    /**
     * Returns the list of current nodes that would be used in the action command.
     * This subset includes any nodes the command would be valid for.
     *
     * @return the list of nodes that would be used
     */
    public Collection<BrowseTreeNode> getCurrentEligibleNodes() {
        return nodes.stream().filter(this::shouldBeEnabled).collect(Collectors.toList());
    }


    /**
     * Get all of the nodes that are encapsulated by this menu. This is not necessarily a valid set of
     * nodes for the menu's referenced action.
     *
     * @return the list of nodes known about by this menu
     */
    public Collection<BrowseTreeNode> getCurrentNodes() {
        // Returns the live list, which is cleared and refilled on each selection change.
        return nodes;
    }
}
