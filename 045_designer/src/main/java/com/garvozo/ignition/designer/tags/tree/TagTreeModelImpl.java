/*
 * Provides the Swing tree model behind the designer's tag browser, built around a swappable root
 * node. setRootNode uninstalls the old root, installs the new one and reapplies the remembered
 * blocked providers whenever the root is a FilterableRootNode. Tag subscribe and unsubscribe
 * requests from nodes are gathered by two lazily created BatchOp queues; each queue hands its
 * collected paths and listeners to the tag manager in one call, scheduled once after a delay of
 * 250. Edits made in the tree become tag renames through valueForPathChanged.
 */
package com.garvozo.ignition.designer.tags.tree;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.tags.tree.TagTreeModel;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.FilterableRootNode;
import com.garvozo.ignition.client.tags.tree.node.TagProviderNode;
import com.garvozo.ignition.client.tags.tree.node.TagTreeNode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.nodes.DesignerRootTagManagerNode;
import com.garvozo.ignition.designer.tags.util.TagUtilities;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class TagTreeModelImpl extends DefaultTreeModel implements TagTreeModel {

    private LoggerEx logger = LoggerEx.newBuilder().build(getClass());

    private final DesignerContext context;
    /**
     * The root currently installed in this model; null only until the constructor's first
     * setRootNode call, so the uninstall check there skips nothing later.
     */
    private BrowseTreeNode rootNode;

    private BatchOp batchSubscribe;
    private BatchOp batchUnsubscribe;

    /**
     * Kept apart from the root so that blocks survive resetRoot and any other root replacement.
     */
    Set<String> blockedProviders = Sets.newHashSet();

    public TagTreeModelImpl(final DesignerContext context) {
        // The real root is set through setRootNode so that it is installed against this model and
        // receives the blocked providers.
        super(null);
        this.context = context;
        setRootNode(TagProviderNode.emptyNode());
    }

    public void setRootNode(BrowseTreeNode newRoot) {
        // The old root is uninstalled before the new one is installed; super.setRoot then notifies
        // tree listeners of the new structure.
        if (rootNode != null) {
            rootNode.uninstall();
        }
        newRoot.install(this, -1);
        super.setRoot(newRoot);
        rootNode = newRoot;

        if (newRoot instanceof FilterableRootNode) {
            blockedProviders.forEach((p) -> ((FilterableRootNode) newRoot).block(p));
        }
    }

    public void fireNodesChanged() {
        // Sends a nodeChanged event for every node reachable from the root, root first, so all
        // rows repaint.
        getAllNodes(rootNode).forEach(this::nodeChanged);
    }

    /**
     * Walks depth first in pre-order: each node comes before its children, which keep their index
     * order; a null node gives an empty list.
     */
    public static List<BrowseTreeNode> getAllNodes(BrowseTreeNode node) {
        List<BrowseTreeNode> listOfNodes = Lists.newArrayList();
        addAllNodes(node, listOfNodes);
        return listOfNodes;
    }

    private static void addAllNodes(BrowseTreeNode node, List<BrowseTreeNode> listOfNodes) {
        if (node != null) {
            listOfNodes.add(node);
            if (node.getChildCount() > 0) {
                for (int i = 0; i < node.getChildCount(); i++) {
                    addAllNodes((BrowseTreeNode) node.getChildAt(i), listOfNodes);
                }
            }
        }
    }

    @Override
    public boolean isLeaf(Object node) {
        return super.isLeaf(node);
    }

    @Override
    public void resetRoot() {
        setRootNode(new DesignerRootTagManagerNode(context));
    }

    public ClientTagManager getTagManager() {
        return context.getTagManager();
    }

    public ClientContext getContext() {
        return context;
    }

    /**
     * The batch is created on first use and bound to the tag manager's subscribeAsync.
     */
    public void subscribe(TagPath path, TagChangeListener listener) {
        if (batchSubscribe == null) {
            batchSubscribe = new BatchOp(context.getTagManager()::subscribeAsync);
        }
        batchSubscribe.add(path, listener);
    }

    public void unsubscribe(TagPath path, TagChangeListener listener) {
        if (batchUnsubscribe == null) {
            batchUnsubscribe = new BatchOp(context.getTagManager()::unsubscribeAsync);
        }
        batchUnsubscribe.add(path, listener);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object val) {
        BrowseTreeNode node = (BrowseTreeNode) path.getLastPathComponent();

        // Only real tag nodes are renamed; meta nodes, the types folder and provider nodes ignore
        // the edited value.
        if (!node.isMetaNode() &&
            node instanceof TagTreeNode &&
            (!TagProviderNode.isTypesFolderNode(node) && TagObjectType.Provider != node.getTagType())
            ) {
            TagUtilities.modifyTag(context, (TagTreeNode) node, WellKnownTagProps.Name, val);
        }
    }

    public void blockProvider(final String name) {
        // Recorded before forwarding so that a root installed later also blocks this provider.
        blockedProviders.add(name);
        if (rootNode instanceof FilterableRootNode) {
            ((FilterableRootNode) rootNode).block(name);
        }
    }

    public void allowProvider(final String name) {
        blockedProviders.remove(name);
        if (rootNode instanceof FilterableRootNode) {
            ((FilterableRootNode) rootNode).allow(name);
        }
    }

    private class BatchOp {

        final List<TagPath> paths = Lists.newArrayList();
        final List<TagChangeListener> listeners = Lists.newArrayList();
        /**
         * Receives the paths and listeners as two parallel lists, where index i of one belongs
         * with index i of the other.
         */
        final BiFunction<List, List, CompletableFuture<Void>> op;

        /**
         * True while an execute call is pending, so a burst of adds schedules only one run.
         */
        private volatile boolean scheduled;

        private BatchOp(BiFunction<List, List, CompletableFuture<Void>> op) {
            this.op = op;
        }

        void add(TagPath path, TagChangeListener listener) {
            // Paths and listeners are added under the same lock so the two lists stay
            // index-aligned. For example, three adds within the delay produce one op call with
            // three paths and three listeners.
            synchronized (this) {
                paths.add(path);
                listeners.add(listener);
                if (!scheduled) {
                    scheduled = true;
                    context.getExecutionManager().executeOnce(this::execute, 250L);
                }
            }
        }

        void execute() {
            synchronized (this) {
                try {
                    logger.trace("Executing batch un/subscribe in TagTreeModel");
                    // Copies go to op, so the clear calls that follow cannot change the lists op
                    // received. On an exception the lists are not cleared, and those entries go
                    // out again with the next batch.
                    Futures.getSafe(op.apply(Lists.newArrayList(paths), Lists.newArrayList(listeners)));
                    paths.clear();
                    listeners.clear();
                } catch (Exception e) {
                    logger.error("Error executing batch un/subscribe: ", e);
                } finally {
                    // Reset even on failure, so the next add schedules a fresh run.
                    scheduled = false;
                }
            }
        }
    }
}
