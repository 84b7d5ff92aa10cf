/*
 * Shows a folder of one resource type in the designer's nav tree and routes tree edits into a
 * TabbedResourceWorkspace. The same class serves as the workspace's top-level folder, built from
 * the workspace descriptor, and as nested folders, built from a folder Resource. createChildNode
 * builds the subtree: folders of the matching type become more ResourceFolderNodes and other
 * matching resources become ResourceNodes. Delete and paste run as actions that are registered
 * with UndoManager only when they succeed, under an undo context equal to the resource type. Cut
 * is a copy followed by a delete.
 */
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceUndoAction;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.navtree.model.ResourceDeleteAction;
import com.garvozo.ignition.designer.navtree.model.ResourcePasteAction;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

/**
 * Generic folder node for a tabbed resource workspace of a single resource type.
 */
public class ResourceFolderNode extends FolderNode {
    protected final TabbedResourceWorkspace workspace;
    /**
     * Holds the resource type, so undo actions from every folder of the same type share one undo
     * context.
     */
    private final Object undoContext;

    public ResourceFolderNode(DesignerContext context, TabbedResourceWorkspace workspace) {
        this(context, workspace, false);
    }

    public ResourceFolderNode(DesignerContext context, TabbedResourceWorkspace workspace, boolean isModuleNode) {
        // The top-level node takes its resource type and scope from the workspace descriptor
        // instead of from a Resource.
        super(context, workspace.getDescriptor().getResourceType(), workspace.getDescriptor().getScope(), isModuleNode);
        this.workspace = workspace;

        ResourceDescriptor descriptor = workspace.getDescriptor();
        undoContext = descriptor.getResourceType();
        setName(descriptor.getRootFolderText());

        // Uses the descriptor's root icon when one is set, otherwise a generic closed-folder icon.
        if (descriptor.getNavRootIcon() != null)
            setIcon(descriptor.getNavRootIcon());
        else
            setIcon(NavTreeIcon.createIcon("nav/folder-closed.png"));
    }

    public ResourceFolderNode(DesignerContext context, TabbedResourceWorkspace workspace, Resource resource) {
        super(context, resource, resource.getApplicationScope());
        this.workspace = workspace;
        undoContext = resource.getResourceType();
    }

    @Override
    public Icon getExpandedIcon() {
        // The top-level folder keeps the same icon when expanded; nested folders use the inherited
        // expanded icon.
        return isTopLevelNode() ? getIcon() : super.getExpandedIcon();
    }

    @Override
    public String getWorkspaceName() {
        return workspace.getKey();
    }

    @Override
    public int getSortOrder() {
        // Only the top-level folder takes its sort position from the descriptor; nested folders
        // all report 0.
        if (isTopLevelNode())
            return workspace.getDescriptor().getNavTreeSortOrder();
        else
            return 0;
    }

    @Override
    protected AbstractNavTreeNode createChildNode(Resource resource) {

        // Returns null for resources of any other type, so this folder creates nodes only for its
        // own type.
        if (getResourceType().equals(resource.getResourceType())) {
            if (resource.isFolder()) {
                return new ResourceFolderNode(context, workspace, resource);
            } else {
                return new ResourceNode(context, workspace, resource);
            }
        }
        return null;
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths,
        List<AbstractNavTreeNode> selection, int modifiers) {
        // Top-level folders get paste, override and export items; nested folders get the general
        // edit actions instead.
        setupEditActions(paths, selection);
        workspace.addNewResourceActions(this, menu);
        menu.add(newFolderAction);
        menu.addSeparator();
        if (isTopLevelNode()) {
            menu.add(pasteAction);
            addOverrideOrDiscardOverridesMenuItem(menu);
            menu.addSeparator();
            addExportMenuItem(menu);
        } else {
            addEditActions(menu);
        }
    }

    /**
     * Deletes the selected nodes, undoably.
     */
    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> children, AbstractNavTreeNode.DeleteReason reason) {
        // Closes the open editors of deleted resource nodes before the delete action runs.
        for (AbstractNavTreeNode node : children) {
            if (node instanceof ResourceNode) {
                ((ResourceNode) node).closeAndCommit();
            }
        }

        ResourceDeleteAction delete = new ResourceDeleteAction(context, (List) children, reason.getActionWordKey(),
            workspace.getDescriptor().getNounKey());
        // Undo is recorded only when the delete actually ran, so a cancelled or failed delete
        // leaves no undo entry.
        if (delete.execute()) {
            UndoManager.getInstance().add(delete, undoContext);
        }
    }

    @Override
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {

        // Commit the selected children if any are the active resources.
        log.debugf("doCopy: %s", selectedChildren);

        List<AbstractResourceNavTreeNode> navTreeChildren = new ArrayList<>();
        for (AbstractNavTreeNode node : selectedChildren) {

            // Commits any open editor so the copy holds its current content.
            if (node instanceof ResourceNode) {
                ((ResourceNode) node).commitIfOpen();
            }

            // Nodes that are not resource nodes are left out of the copy.
            if (node instanceof AbstractResourceNavTreeNode) {
                navTreeChildren.add((AbstractResourceNavTreeNode) node);
            }
        }

        List<Resource> resources = AbstractResourceUndoAction.extractProjectResources(navTreeChildren);
        return createResourceCopy(resources);
    }

    @Override
    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        log.debugf("Cut: %s", selectedChildren);
        // The copy has to come first: it commits open editors and captures the resources before
        // doDelete closes and removes them.
        Transferable tx = doCopy(selectedChildren);

        // Place the cut contents on the clipboard
        Clipboard clipboard = getClipboard();
        // The transfer is placed on the clipboard with no owner.
        clipboard.setContents(tx, null);

        doDelete(selectedChildren, AbstractNavTreeNode.DeleteReason.Cut);

        return tx;
    }

    @Override
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable clipboardContents,
        boolean isDrop) {

        try {
            // canPaste allows exactly one selected node, so the first element is the paste target.
            AbstractNavTreeNode node = selectedChildren.get(0);

            if (pastingOnSelf(selectedChildren, clipboardContents)) {
                return false;
            }

            // Extract the resources from the transferable
            List<Resource> resources;
            try {
                // Passing only this folder's type limits the result to resources of that type.
                resources = ResourceTransferUtil.fromTransferable(clipboardContents,
                    new ResourceType[]{getResourceType()});
            } catch (ResourceTransferUtil.ResourceTransferException rte) {
                throw new LocalizedMessageException("NavTree.PasteWrongFormat", rte);
            }
            // An empty result means the clipboard held nothing of this type, for example only
            // resources of another type.
            if (resources.isEmpty()) {
                throw new LocalizedMessageException("NavTree.PasteNothingRelevant");
            }

            AbstractResourceNavTreeNode pasteParent;

            // Pasting onto a resource puts the new resources in that resource's parent folder;
            // pasting onto a folder puts them inside it.
            if (node instanceof ResourceNode) {
                pasteParent = ((AbstractResourceNavTreeNode) node.getParent());
            } else {
                pasteParent = (FolderNode) node;
            }

            // Construct the paste action and execute it.
            ResourcePasteAction action = new ResourcePasteAction(
                context, node, pasteParent, resources, workspace.getDescriptor().getNounKey());

            if (action.execute()) {
                UndoManager.getInstance().add(action, undoContext);
                return true;
            }

        } catch (Exception ex) {
            ErrorUtil.showError(ex);
        }

        return false;
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable clipboard) {

        // Paste needs exactly one selected node and clipboard content in the resource transfer
        // flavor.
        return selectedChildren != null &&
            selectedChildren.size() == 1 &&
            clipboard != null &&
            clipboard.isDataFlavorSupported(ResourceTransferUtil.DATA_FLAVOR);
    }

    @Override
    public boolean canDrag(List<AbstractNavTreeNode> draggedChildren) {
        return true;
    }

    @Override
    public boolean canDrop(AbstractNavTreeNode dropTarget, List<DataFlavor> flavors) {
        // Drops are accepted only on folders or resources of this workspace's node classes,
        // whatever flavors are offered.
        return (dropTarget instanceof ResourceFolderNode || dropTarget instanceof ResourceNode);
    }

    @Override
    public void onSelected() {
        // Switches the undo manager to this resource type's context; a top-level folder also
        // selects the workspace's first tab.
        UndoManager.getInstance().setSelectedContext(undoContext);
        if (isTopLevelNode()) {
            workspace.setSelectedIndex(0);
        }
    }
}
