/*
 * Base for tag-tree actions that turn themselves on and off from the tree's current selection.
 * setTree registers the action as a listener on the tree's selection model. Each selection change
 * then rebuilds the list of selected non-meta nodes and recomputes enablement from the selection
 * count and the per-node rules that subclasses supply. Subclass actionPerformed methods read that
 * list through getNode or getNodes, and it is empty whenever the action ended up disabled. setTree
 * must be called before selection events can update the action.
 */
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

public abstract class TagTreeAction extends AbstractAction implements TreeSelectionListener {

    protected DesignerContext context;
    protected JTree tree;
    TreeSelectionModel model;

    /**
     * Selected nodes without meta nodes; emptied at the start of each selection change and again
     * when the selection fails the checks.
     */
    List<BrowseTreeNode> nodes = new ArrayList<BrowseTreeNode>();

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
        this.model = tree.getSelectionModel();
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

    public void valueChanged(final TreeSelectionEvent e) {
        nodes.clear();

        int count = model.getSelectionCount();

        // A count above maxSelectionCount disables the action. With a limit of 1, selecting two
        // nodes leaves the list empty and the action disabled.
        if (count > 0 && count <= maxSelectionCount()) {
            TreePath[] paths = model.getSelectionPaths();

            BrowseTreeNode[] selectedNodes = new BrowseTreeNode[paths.length];
            for (int i = 0; i < paths.length; i++) {
                BrowseTreeNode node = (BrowseTreeNode) paths[i].getLastPathComponent();
                selectedNodes[i] = node;
                if (!node.isMetaNode()) {
                    nodes.add(node);
                }
            }

            // Meta nodes stay in the array checked here even though they are left out of the node
            // list.
            boolean en = shouldBeEnabled(selectedNodes);
            setEnabled(en);
            if (!en) {
                nodes.clear();
            }
        } else {
            setEnabled(false);
        }
    }

    protected boolean shouldBeEnabled(final BrowseTreeNode[] nodes) {
        boolean en = false;
        String provider = null;
        boolean mixedProv;
        for (int i = 0; i < nodes.length; i++) {
            BrowseTreeNode node = nodes[i];

            // One node without a tag path disables the whole selection.
            if (node.getTagPath() == null) {
                return false;
            }

            if (i == 0) {
                provider = node.getTagPath().getSource();
            }
            // Compares each node's provider with the first node's, ignoring case. Because the
            // results are OR-ed, one eligible node that shares the first provider is enough:
            // selecting an eligible node in provider A and then a node in provider B still enables
            // the action.
            mixedProv = !TypeUtilities.equalsIgnoreCase(provider, node.getTagPath().getSource());
            en |= (isNodeEligible(node) && (!mixedProv || allowMixedProviders()));
        }
        return en;
    }

    protected boolean isNodeEligible(BrowseTreeNode node) {
        return !node.isMetaNode() && shouldBeEnabled(node);
    }

    protected abstract boolean shouldBeEnabled(final BrowseTreeNode node);

    protected abstract int maxSelectionCount();

    protected boolean allowMixedProviders() {
        return false;
    }

    protected BrowseTreeNode getNode() {
        if (nodes.size() > 0) {
            return nodes.get(0);
        } else {
            return null;
        }
    }

    protected List<BrowseTreeNode> getNodes() {
        return nodes;
    }

    protected EditableProviderNode findProvider(BrowseTreeNode node) {
        // Walk up the parents until an editable provider node is reached
        while (!(node instanceof EditableProviderNode) && node != null) {
            node = node.getParent();
        }
        return (EditableProviderNode) node;
    }
}
