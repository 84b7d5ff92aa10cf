/*
 * Exports the selected tags as JSON through a gateway RPC and puts the text on the clipboard.
 * Selection checks climb from each node to its top-level ancestor and disable the action for tags
 * under "client" or "System". Running the action starts a cancellable, indeterminate progress task
 * through ClientProgressManager. The task reads the action's selected nodes, sends their tag paths
 * to the gateway in one call, and copies the returned string.
 */
package com.garvozo.ignition.designer.tags.tree.action;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.ClipboardUtil;
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.TagBrowserTree;

import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This action is responsible for copying the JSON representations of one or more tags to the clipboard.
 */
public class CopyTagJsonAction extends TagTreeAction {

    private static final String NAME = BundleUtil.get().getStringLenient("Actions.CopyJson.Name");

    public CopyTagJsonAction(DesignerContext context, TagBrowserTree tree) {
        super(context, NAME, VectorIcons.get("copy-path"));

        setTree(tree);
    }

    @Override
    protected int maxSelectionCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    protected boolean shouldBeEnabled(com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode node) {

        // Decides eligibility by the name of the top-level ancestor rather than by the node
        // itself.
        BrowseTreeNode rootNode = getRoot(node);
        boolean clientTag = "client".equals(rootNode.getName());
        boolean systemTag = "System".equals(rootNode.getName());

        return !(clientTag || systemTag);
    }

    /**
     * Climbs until the current node's parent has no parent, which yields the child of the tree
     * root. For root > System > Folder > Tag, the walk goes Tag to Folder to System and stops
     * there, because System's parent, the root, has a null parent. A node with no parent is
     * returned as it is.
     */
    private BrowseTreeNode getRoot(BrowseTreeNode node) {
        BrowseTreeNode currentNode = node;
        while ((currentNode.getParent() != null) && (currentNode.getParent().getParent() != null)) {
            currentNode = currentNode.getParent();
        }

        return currentNode;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The export runs as a progress task, not directly in this handler.
        ClientProgressManager.getInstance().runTask(new CopyTagJsonTask());
    }

    private class CopyTagJsonTask implements AsyncClientTask {
        @Override
        public String getTaskTitle() {
            return NAME;
        }

        @Override
        public boolean canCancel() {
            // Reports to the progress manager that this task can be cancelled.
            return true;
        }

        @Override
        public void run(TaskProgressListener progressListener) throws Exception {
            // With no nodes selected, the task finishes without calling the gateway or touching
            // the clipboard.
            if (nodes != null && !nodes.isEmpty()) {
                progressListener.setIndeterminate(true);
                progressListener.setNote(BundleUtil.get().getStringLenient("Actions.CopyJson.InProgress"));

                // A single list holds the paths of every selected node, so all of them go to the
                // gateway in one call.
                List<TagPath> tagPaths = nodes.stream().map(BrowseTreeNode::getTagPath).collect(Collectors.toList());

                // Calls the gateway's tag export RPC with the path list, a true flag and the
                // format "json", and casts the reply to String.
                String exportedTags = (String) GatewayConnectionManager.getInstance().getGatewayInterface().invoke(
                    "TagProviderRpc.getTagExport",
                    (Serializable) tagPaths, true, "json");

                // The exported text replaces whatever is on the clipboard.
                ClipboardUtil.doCopyTransferableToClipboard(new StringSelection(exportedTags));
            }
        }

    }
}
