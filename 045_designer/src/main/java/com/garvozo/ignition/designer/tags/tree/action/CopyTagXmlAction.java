/*
 * Copies the selected client tags to the system clipboard as exported text. The action is enabled
 * only for nodes under the top-level node named client. When fired, it hands a CopyTagXmlTask to
 * the progress manager, which runs it as a background task. The task reads the selection held in
 * the inherited nodes field and rejects any non-client path. It then fetches the tags from the
 * client tag manager, exports them into an in-memory writer and puts the result on the clipboard.
 */
package com.garvozo.ignition.designer.tags.tree.action;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.ClipboardUtil;
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.sqltags.importexport.ClientTagExporter;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.TagBrowserTree;
import com.garvozo.ignition.designer.tags.util.TagUtilities;

import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

public class CopyTagXmlAction extends TagTreeAction {

    /**
     * Shared by the action's label and the task title, so both show the same text.
     */
    private static final String NAME = BundleUtil.get().getStringLenient("Actions.CopyXml.Name");

    public CopyTagXmlAction(DesignerContext context, TagBrowserTree tree) {
        super(context, NAME, VectorIcons.get("copy-path"));
        setTree(tree);
    }

    @Override
    protected boolean shouldBeEnabled(BrowseTreeNode node) {
        // Enablement depends only on the top-level ancestor's name, so every descendant of the
        // client node qualifies, at any depth.
        BrowseTreeNode rootNode = getRoot(node);
        return "client".equals(rootNode.getName());
    }

    @Override
    protected int maxSelectionCount() {
        // No practical cap: any number of selected nodes can be copied together.
        return Integer.MAX_VALUE;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ClientProgressManager.getInstance().runTask(new CopyTagXmlTask());
    }

    /**
     * Climbs until the parent is the tree root (a node with no parent) and returns that child of
     * the root. For root > client > Folder > Tag, starting at Tag it moves to Folder, then to
     * client, and stops because client's parent has no parent. A node with no parent is returned
     * as is.
     */
    private BrowseTreeNode getRoot(BrowseTreeNode node) {
        BrowseTreeNode currentNode = node;
        while ((currentNode.getParent() != null) && (currentNode.getParent().getParent() != null)) {
            currentNode = currentNode.getParent();
        }
        return currentNode;
    }

    private class CopyTagXmlTask implements AsyncClientTask {

        public String getTaskTitle() {
            return NAME;
        }

        public boolean canCancel() {
            return true;
        }

        public void run(TaskProgressListener progressListener) throws Exception {
            // A null or empty selection does nothing, so the clipboard keeps its previous content.
            if (nodes != null && !nodes.isEmpty()) {
                progressListener.setIndeterminate(true);
                progressListener.setNote(BundleUtil.get().getStringLenient("Actions.CopyJson.InProgress"));
                List<TagPath> tagPaths = nodes.stream().map(BrowseTreeNode::getTagPath).collect(Collectors.toList());

                // A selection may mix providers, so every path's source is checked here. One
                // non-client path rejects the whole copy before anything is fetched or copied.
                boolean nonClientTagPresent = tagPaths.stream().anyMatch(path -> !"client".equals(path.getSource()));
                if (nonClientTagPresent) {
                    throw new Exception("Cannot select client tags and non-client tags at the same time");
                }
                String exportedTags = null;

                ClientSubManager clientManager = TagUtilities.getClientTagManager(context);
                List<Tag> clientTags = clientManager.getTags(tagPaths);
                StringWriter sw = new StringWriter();
                // The export is written to a StringWriter, so the full text is built in memory
                // before it reaches the clipboard; the task's progress listener is passed through
                // to the exporter.
                new ClientTagExporter().exportTags(clientTags, sw, progressListener, null);
                exportedTags = sw.toString();

                ClipboardUtil.doCopyTransferableToClipboard(new StringSelection(exportedTags));
            }
        }
    }
}
