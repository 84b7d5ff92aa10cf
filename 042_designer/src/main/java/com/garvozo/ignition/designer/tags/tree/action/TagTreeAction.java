package com.garvozo.ignition.designer.tags.tree.action;

import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.nodes.EditableProviderNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Base for tag tree actions: listens to the tree's selection, keeps the non-meta selected nodes in
 * "nodes", and enables itself from the subclass's per-node test and selection limit.
 */
public abstract class TagTreeAction extends AbstractAction implements TreeSelectionListener {

    protected DesignerContext context;
    protected JTree tree;

    TreeSelectionModel model;

    List<BrowseTreeNode> nodes = new ArrayList<>();

    public TagTreeAction(DesignerContext context, String name, Icon icon) {
        super(name, icon);
        this.context = context;
    }

    public TagTreeAction(DesignerContext context, String name) {
        super(name);
        this.context = context;
    }

    protected ClientTagManager getTagManager() {
        return context.getTagManager();
    }

    public void setTree(JTree tree) {
        this.tree = tree;

        // setTree registers a new listener on each call and never removes the old one, so it
        // should be called once per action.
        model = tree.getSelectionModel();
        model.addTreeSelectionListener(this);
    }

    protected List<TagPath> getSelectedTagPaths() {
        return getEligibleSelectedTagPaths();
    }

    protected List<TagPath> getEligibleSelectedTagPaths() {
        return nodes.stream()
            .filter(this::isNodeEligible)
            .map(BrowseTreeNode::getTagPath)
            .collect(Collectors.toList());
    }

    /**
     * filter the nodes based on type and intelligence about them
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // Cleared first so a selection that is empty, too large or ineligible never leaves stale
        // nodes behind.
        nodes.clear();

        int count = model.getSelectionCount();
        // With maxSelectionCount 1, selecting two rows disables the action and leaves nodes empty.
        if (count > 0 && count <= maxSelectionCount()) {
            TreePath[] paths = model.getSelectionPaths();

            // Meta nodes still go into selectedNodes so shouldBeEnabled sees the full selection,
            // but they never reach nodes.
            BrowseTreeNode[] selectedNodes = new BrowseTreeNode[paths.length];
            for (int i = 0; i < paths.length; i++) {
                BrowseTreeNode node = (BrowseTreeNode) paths[i].getLastPathComponent();
                selectedNodes[i] = node;
                if (!node.isMetaNode()) {
                    nodes.add(node);
                }
            }

            boolean en = shouldBeEnabled(selectedNodes);

            setEnabled(en);

            // When disabled, nodes is emptied so getNode and getNodes return nothing for an action
            // that cannot run.
            if (!en) {
                nodes.clear();
            }
        } else {
            setEnabled(false);
        }
    }

    /**
     * See if an action for the node is enabled
     *
     * @param nodes the nodes
     * @return true if the action should be enabled
     */
    protected boolean shouldBeEnabled(BrowseTreeNode[] nodes) {
        boolean en = false;
        String provider = null;

        /*
         * If we have any eligible nodes, we want it to say enabled, but only if they are
         * all the same provider (unless mixed providers are allowed)
         */
        for (int i = 0; i < nodes.length; i++) {
            BrowseTreeNode node = nodes[i];

            // A single node without a tag path disables the whole selection, even if other nodes
            // are eligible.
            if (node.getTagPath() == null) {
                return false;
            }

            // The first node's provider is the reference; a later node from another provider
            // disables the whole selection unless allowMixedProviders is true.
            if (i == 0) {
                provider = node.getTagPath().getSource();
            }

            boolean mixedProv = !TypeUtilities.equalsIgnoreCase(provider, node.getTagPath().getSource());
            if (mixedProv && !allowMixedProviders()) {
                return false;
            }

            // Enabled if at least one node passes, not all of them; ineligible nodes are later
            // dropped by getEligibleSelectedTagPaths.
            en |= isNodeEligible(node);
        }

        return en;
    }

    protected boolean isNodeEligible(BrowseTreeNode node) {
        // Meta nodes are never eligible, whatever the subclass test says.
        return !node.isMetaNode() && shouldBeEnabled(node);
    }

    /**
     * Get the max number of selections we can make for this node
     *
     * @return the number of items we can select for this action
     */
    protected abstract int maxSelectionCount();

    /**
     * Most actions require all same provider. Override if more permissive
     *
     * @return true if the action can deal with nodes from different providers
     */
    protected boolean allowMixedProviders() {
        return false;
    }

    /**
     * test to see if this node should be applied to this action
     *
     * @param node the node in question
     * @return true if it should be enabled on it
     */
    protected abstract boolean shouldBeEnabled(BrowseTreeNode node);

    /**
     * Shortcut to getting the first node since often we only care about one.
     *
     * @return the singular selected node, or the head
     */
    protected BrowseTreeNode getNode() {
        if (!nodes.isEmpty()) {
            return this.nodes.get(0);
        } else {
            return null;
        }
    }

    protected List<BrowseTreeNode> getNodes() {
        // Returns the live list, which the next selection change clears and refills.
        return this.nodes;
    }

    protected EditableProviderNode findProvider(BrowseTreeNode node) {
        // Walks up parents until an EditableProviderNode is found; returns null if the root is
        // reached without one.
        while (node != null && (!(node instanceof EditableProviderNode))) {
            node = node.getParent();
        }
        return (EditableProviderNode) node;
    }
}
