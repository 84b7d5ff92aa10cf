package com.garvozo.ignition.designer.tags.tree;

import com.garvozo.ignition.client.tags.tree.TagTreeModel;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.selection.ProviderFilteredRootNode;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreeModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree for browsing the tags of the gateway's tag providers, as the tag pickers of the designer
 * show them: the root is hidden and the providers are its children, each loading its tags when it
 * is expanded. Built with {@link #getBuilder()}, which chooses the providers shown, the simple
 * (name and icon only) rendering and whether a lone provider is opened at once.
 */
public class TagBrowserTree extends JTree {

    /**
     * Kept so getTagModel still has a tag model after a caller replaces the tree's model.
     */
    private final TagTreeModelImpl tagModel;

    private TagBrowserTree(DesignerContext context, TagTreeModelImpl tagModel, boolean simple, boolean providerRoot) {
        super(tagModel);
        this.tagModel = tagModel;

        // With the root hidden and root handles shown, the providers look like the top level and
        // can still be expanded.
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new TagRenderer(context, simple));

        addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
                Object node = event.getPath().getLastPathComponent();
                if (node instanceof BrowseTreeNode browseNode) {
                    // Runs before the node expands, so a node asks for its children the first time
                    // it is opened.
                    browseNode.maybeBrowseAsync();
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) {
            }
        });

        if (providerRoot) {
            // The listener is added to the model built here only; maybeOpen reads whatever model
            // the tree shows at that moment.
            tagModel.addTreeModelListener(new ProviderOpener());
        }

        // A JTree shows no tool tips until it is registered with the tool tip manager.
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * The tag model of the tree: the model it shows now, if that is a tag model (a caller may have
     * set another one), or else the one it was built with.
     */
    public TagTreeModel getTagModel() {
        TreeModel current = getModel();
        return current instanceof TagTreeModel ? (TagTreeModel) current : tagModel;
    }

    /**
     * Opens the provider as soon as it is loaded when the tree shows a single provider, so that
     * its tags are the top level the user sees.
     */
    private class ProviderOpener implements TreeModelListener {
        private void maybeOpen() {
            Object root = getModel().getRoot();
            // Only exactly one provider is opened; with none or several, nothing happens.
            if (root != null && getModel().getChildCount(root) == 1) {
                Object provider = getModel().getChild(root, 0);
                if (provider instanceof BrowseTreeNode node && !node.isMetaNode()) {
                    TreePath path = new TreePath(new Object[]{root, provider});
                    // Insert and structure events can repeat, so an open provider is not expanded
                    // again.
                    if (!isExpanded(path)) {
                        expandPath(path);
                    }
                }
            }
        }

        @Override
        public void treeNodesChanged(TreeModelEvent e) {
        }

        @Override
        public void treeNodesInserted(TreeModelEvent e) {
            maybeOpen();
        }

        @Override
        public void treeNodesRemoved(TreeModelEvent e) {
        }

        @Override
        public void treeStructureChanged(TreeModelEvent e) {
            maybeOpen();
        }
    }

    public static class Builder {
        private boolean simple = false;
        private boolean providerRoot = false;
        private final List<String> included = new ArrayList<>();
        private final List<String> excluded = new ArrayList<>();

        private Builder() {
        }

        /**
         * Nodes show only their name and icon.
         */
        public Builder displaySimple() {
            simple = true;
            return this;
        }

        /**
         * Only these providers are shown.
         */
        public Builder withProviders(String... providers) {
            // Calls add up; providers are never removed from the list.
            included.addAll(Arrays.asList(providers));
            return this;
        }

        /**
         * These providers are left out.
         */
        public Builder withoutProviders(String... providers) {
            excluded.addAll(Arrays.asList(providers));
            return this;
        }

        /**
         * When the tree shows a single provider, it is opened at once.
         */
        public Builder makeProviderRoot(boolean providerRoot) {
            this.providerRoot = providerRoot;
            return this;
        }

        public TagBrowserTree build(DesignerContext context) {
            // Copied so later calls on the builder do not change the filter of a tree already
            // built.
            List<String> include = new ArrayList<>(included);
            List<String> exclude = new ArrayList<>(excluded);
            TagSelectionTreeModel model = new TagSelectionTreeModel(context, () -> rootFor(context, include, exclude));
            return new TagBrowserTree(context, model, simple, providerRoot);
        }

        /**
         * A tree with an empty model, for a caller that sets its own model.
         */
        public TagBrowserTree buildEmpty(DesignerContext context) {
            // The rendering and provider-opening choices still apply to this tree.
            return new TagBrowserTree(context, new TagTreeModelImpl(context), simple, providerRoot);
        }

        private static BrowseTreeNode rootFor(DesignerContext context, List<String> include, List<String> exclude) {
            // A non-empty include list wins, and the excluded providers are then ignored.
            if (!include.isEmpty()) {
                return ProviderFilteredRootNode.filterFor(context, include);
            }
            return ProviderFilteredRootNode.filterAgainst(context, exclude);
        }
    }
}
