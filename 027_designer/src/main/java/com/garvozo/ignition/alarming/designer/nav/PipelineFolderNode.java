/*
 * Navigation-tree folder for alarm pipelines, serving both as the top-level "pipelines" root and
 * as nested folders. It turns pipeline resources into child nodes and offers popup actions to
 * create pipelines and folders, edit, export and, while shift is held, import legacy XML. It
 * copies, cuts, pastes and deletes project resources. Before a copy, open pipelines in the shared
 * PipelineBlockWorkspace are committed, and before a delete they are closed. Successful deletes
 * and pastes are registered as undoable actions under the PipelineFolderNode undo context, which
 * onSelected makes current.
 */
package com.garvozo.ignition.alarming.designer.nav;

import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.designer.workspace.PipelineBlockModel;
import com.garvozo.ignition.alarming.designer.workspace.PipelineBlockWorkspace;
import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceUndoAction;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.navtree.model.ResourceDeleteAction;
import com.garvozo.ignition.designer.navtree.model.ResourcePasteAction;
import com.garvozo.ignition.designer.project.CreateResourceDialog;

import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class PipelineFolderNode extends FolderNode {

    /**
     * Builds an empty descriptor, serializes it, and passes the bytes to the create-resource
     * dialog, which asks for a name inside this folder; once the resource exists, the tree
     * expands, selects it and opens it in the workspace.
     */
    protected Action newPipelineAction = new BaseAction(
        "alarm.PipelineNav.NewPipeline",
        IconUtil.getRootIconScaled("pipeline/alarm-pipeline.png", 16)
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            try {

                PipelineDescriptor descriptor = new PipelineDescriptor();
                // New pipelines start with an 800 by 600 canvas stored under the block model's
                // SIZE key.
                descriptor.set(PipelineBlockModel.SIZE, new Dimension(800, 600));

                XMLSerializer serializer = context.createSerializer();
                byte[] bytes = serializer.serializeBinary(descriptor, true);

                CreateResourceDialog
                    .newBuilder()
                    .setContext(context)
                    .setFolder(resourcePath)
                    .setNoun("Pipeline")
                    .setResourceBuilder(builder -> builder.setApplicationScope(1).putData(bytes))
                    .setOnAfterCreated(newPath -> {
                        // Expanding first makes the new child visible before selectChild looks it
                        // up by newPath.
                        expand();
                        selectChild(newPath);
                        workspace.openPipeline(newPath);
                    })
                    .buildAndDisplay();

            } catch (Exception err) {
                // Serialization or dialog failures are shown to the user instead of escaping into
                // the Swing event thread.
                ErrorUtil.showError(err);
            }
        }
    };

    /**
     * One workspace is shared by the root and all descendants; createChildNode passes it down to
     * every child.
     */
    private final PipelineBlockWorkspace workspace;

    /**
     * Root variant: after normal selection handling it also switches the workspace to its first
     * index.
     */
    public static PipelineFolderNode createRootNode(DesignerContext context, PipelineBlockWorkspace workspace) {
        return new PipelineFolderNode(context, workspace) {
            @Override
            public void onSelected() {
                super.onSelected();
                workspace.setSelectedIndex(0);
            }
        };
    }

    /**
     * Root constructor, anchored at the pipeline resource type itself rather than at a folder
     * Resource.
     */
    private PipelineFolderNode(DesignerContext context, PipelineBlockWorkspace workspace) {
        super(context, PipelineDescriptor.RESOURCE_TYPE, 1);

        setName("pipelines");
        setText(BundleUtil.get().getString("alarm.PipelineNav.Pipelines"));
        setIcon(
            NavTreeIcon.createIcon("pipeline/alarm-pipeline.png")
        );
        this.workspace = workspace;
    }

    /**
     * Nested-folder constructor for an existing folder resource, using the same scope 1 as the
     * root.
     */
    public PipelineFolderNode(DesignerContext context, PipelineBlockWorkspace workspace, Resource folder) {
        super(context, folder, 1);
        this.workspace = workspace;
    }

    @Override
    public Icon getExpandedIcon() {
        // The root shows the same icon whether expanded or not; nested folders fall back to the
        // default expanded icon.
        return (isTopLevelNode()) ? getIcon() : super.getExpandedIcon();
    }

    public String getWorkspaceName() {
        return "pipeline-config";
    }

    public int getSortOrder() {
        // The root gets -100 so it differs from the 0 used by every nested folder.
        if (isTopLevelNode())
            return -100;

        return 0;
    }

    /**
     * Only pipeline-type resources become nodes: folders recurse as PipelineFolderNode, other
     * resources become PipelineNode, and both share this workspace; resources of any other type
     * give null.
     */
    protected AbstractNavTreeNode createChildNode(Resource resource) {
        if (PipelineDescriptor.RESOURCE_TYPE.equals(resource.getResourceType())) {
            if (resource.isFolder()) {
                return new PipelineFolderNode(context, workspace, resource);
            }
            else {
                return new PipelineNode(context, workspace, resource);
            }
        }
        else {
            return null;
        }
    }

    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths,
                                 List<AbstractNavTreeNode> selection, int modifiers) {
        // Prepares the edit actions for the current paths and selection before any of them are
        // added to the menu.
        setupEditActions(paths, selection);

        menu.add(newPipelineAction);
        menu.add(newFolderAction);

        menu.addSeparator();

        // Nested folders get the full set of edit actions; the root offers only paste and export.
        if (!isTopLevelNode()) {
            addEditActions(menu);
        }
        else {
            menu.add(pasteAction);
            addExportMenuItem(menu);
        }

        // The legacy import is only offered while shift is held
        if ((modifiers & InputEvent.SHIFT_DOWN_MASK) == 64) {
            menu.add(new ImportPipelineAction(context));
        }
    }

    /**
     * Open pipelines among the deleted nodes are closed first; then one ResourceDeleteAction
     * covers all children, and it is added to the undo manager only if it executed.
     */
    public void doDelete(List<? extends AbstractNavTreeNode> children, DeleteReason reason) {
        for (AbstractNavTreeNode node : children) {
            if (node instanceof PipelineNode) {
                ((PipelineNode) node).closeAndCommit();
            }
        }

        ResourceDeleteAction delete = new ResourceDeleteAction(
            context, (List) children, reason.getActionWordKey(), "alarm.PipelineNav.UndoNoun");
        if (delete.execute()) {
            UndoManager.getInstance().add(delete, PipelineFolderNode.class);
        }
    }

    /**
     * Every selected open pipeline is committed before its resource is read; the first commit
     * failure shows an error and returns null, so nothing is copied. Folder nodes are not
     * committed.
     */
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        log.debugf("doCopy: %s", selectedChildren);

        for (AbstractNavTreeNode node : selectedChildren) {
            if (node instanceof PipelineNode) {
                try {
                    workspace.commitIfOpen(((PipelineNode) node).getResourcePath());
                } catch (SerializationException e) {
                    ErrorUtil.showError("Unable to commit pipeline.", e);
                    return null;
                }
            }
        }

        @SuppressWarnings("unchecked")
        List<Resource> resources = AbstractResourceUndoAction.extractProjectResources(
                (List<AbstractResourceNavTreeNode>) selectedChildren);
        return createResourceCopy(resources);
    }

    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        log.debugf("Cut: %s", selectedChildren);
        // May be null when a commit failed; the cut is then abandoned without touching anything.
        Transferable tx = doCopy(selectedChildren);
        if (tx == null) {
            return null;
        }
        // The clipboard is filled before the delete, so the cut resources remain available to
        // paste afterwards.
        getClipboard().setContents(tx, null);

        doDelete(selectedChildren, DeleteReason.Cut);
        return tx;
    }

    /**
     * Pastes pipeline resources next to or into the first selected node. Pasting onto itself
     * returns false; a wrong clipboard format or a clipboard with no pipelines raises a localized
     * error that is shown to the user, and false is returned.
     */
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren,
                           Transferable clipboardContents, boolean isDrop) {
        try {
            // An empty selection throws here and is caught below as an error dialog; canPaste only
            // allows exactly one selected node.
            AbstractNavTreeNode node = selectedChildren.get(0);
            if (pastingOnSelf(selectedChildren, clipboardContents)) {
                return false;
            }

            List<Resource> resources;
            try {
                resources =
                    ResourceTransferUtil.fromTransferable(clipboardContents, new ResourceType[] {
                        PipelineDescriptor.RESOURCE_TYPE
                    });
            } catch (ResourceTransferUtil.ResourceTransferException rte) {
                throw new LocalizedMessageException("alarm.PipelineNav.Paste.WrongFormat");
            }

            if (resources.isEmpty()) {
                throw new LocalizedMessageException("alarm.PipelineNav.Paste.NoPipelines");
            }

            AbstractNavTreeNode parent;
            if (node instanceof PipelineNode) {
                // Pasting onto a pipeline puts the resources in that pipeline's parent folder;
                // pasting onto a folder puts them in the folder itself.
                parent = (AbstractResourceNavTreeNode) node.getParent();
            } else {
                parent = (FolderNode) node;
            }

            ResourcePasteAction action = new ResourcePasteAction(
                context, node, (AbstractResourceNavTreeNode) parent, resources, "alarm.Pipeline.Noun");
            // Only a paste that executed is recorded for undo and reported as true.
            if (action.execute()) {
                UndoManager.getInstance().add(action, PipelineFolderNode.class);
                return true;
            }

        } catch (Exception ex) {
            ErrorUtil.showError(ex);
        }
        return false;
    }

    /**
     * Requires exactly one target node and a clipboard offering the resource-transfer flavor.
     */
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable clipboard) {
        return selectedChildren != null && selectedChildren.size() == 1
               && clipboard != null && clipboard.isDataFlavorSupported(ResourceTransferUtil.DATA_FLAVOR);
    }

    public boolean canDrag(List<AbstractNavTreeNode> draggedChildren) {
        return true;
    }

    public boolean canDrop(AbstractNavTreeNode dropTarget, List<DataFlavor> flavors) {
        // Drops are accepted on any pipeline folder or pipeline node, whatever flavors are
        // offered.
        return dropTarget instanceof PipelineFolderNode || dropTarget instanceof PipelineNode;
    }

    public void onSelected() {
        // Makes undo and redo act on the actions registered under this class by delete and paste.
        UndoManager.getInstance().setSelectedContext(PipelineFolderNode.class);
    }
}
