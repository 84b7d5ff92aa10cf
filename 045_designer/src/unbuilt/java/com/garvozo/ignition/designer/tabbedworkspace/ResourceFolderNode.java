/*
 * Builds the folder nodes of a tabbed resource workspace's navigation tree and turns clipboard,
 * drag-and-drop and delete requests on them into undoable resource actions. The top-level node
 * takes its name, icon and sort order from the workspace descriptor, while nested nodes mirror
 * project folders, and createChildNode turns each matching project resource into another folder
 * node or a ResourceNode leaf. Open editors of the affected ResourceNodes are closed before a
 * delete and committed before a copy. Successful delete and paste actions go to the UndoManager
 * under the descriptor's resource type, which onSelected also makes the active undo context.
 */
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceUndoAction;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.navtree.model.ResourceDeleteAction;
import com.garvozo.ignition.designer.navtree.model.ResourcePasteAction;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class ResourceFolderNode extends FolderNode {

    // subclasses may need to reference this
    protected final TabbedResourceWorkspace workspace;
    /**
     * Set to the descriptor's resource type in both constructors. It keys both UndoManager.add and
     * setSelectedContext, so every folder node of one workspace shares one undo history.
     */
    private final Object undoContext;

    /**
     * Constructor creates the top-level folder to display in the nav tree.
     */
    public ResourceFolderNode(DesignerContext context, TabbedResourceWorkspace workspace) {
        super(context, workspace.getDescriptor().getResourceType(), workspace.getDescriptor().getScope());
        this.workspace = workspace;
        ResourceDescriptor descriptor = workspace.getDescriptor();
        undoContext = descriptor.getResourceType();
        setName(descriptor.getRootFolderText());

        // A descriptor without a root icon falls back to the generic closed-folder image.
        if (descriptor.getNavRootIcon() != null)
            setIcon(descriptor.getNavRootIcon());
        else
            setIcon(NavTreeIcon.createIcon("nav/folder-closed.png"));
    }

    /**
     * Constructor creates folder nodes reflecting the project hierarchy for this resource workspace.
     */
    public ResourceFolderNode(DesignerContext context, TabbedResourceWorkspace workspace, ProjectResource resource) {
        super(context, resource, resource.getApplicationScope());
        this.workspace = workspace;
        undoContext = workspace.getDescriptor().getResourceType();
    }

    /**
     * The top-level node keeps its closed icon when expanded. Nested folders use the base class's
     * expanded icon.
     */
    @Override
    public Icon getExpandedIcon() {
        // if top-level (ie, workspace parent folder), use same icon as for a closed folder
        return isTopLevelNode() ? getIcon() : super.getExpandedIcon();
    }

    @Override
    public String getWorkspaceName() {
        return workspace.getKey();
    }

    @Override
    public int getSortOrder() {
        // Only the workspace root uses the descriptor's order among other top-level tree entries.
        // Nested folders all report 0.
        if (isTopLevelNode()) {
            return workspace.getDescriptor().getNavTreeSortOrder();
        }

        return 0;
    }

    @Override
    protected AbstractNavTreeNode createChildNode(ProjectResource resource) {
        // Folder resources become nested ResourceFolderNodes and everything else becomes a
        // ResourceNode leaf, so the subtree recursively mirrors the project hierarchy for this
        // single resource type.
        if (workspace.getDescriptor().getResourceType().equals(resource.getResourceType())) {
            if (resource.isFolder())
                return new ResourceFolderNode(context, workspace, resource);
            else
                return new ResourceNode(context, workspace, resource);
        } else
            return null; // skip the resource, since it's not the right resource type for this workspace
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {

        // Runs before any item is added, so the shared edit actions act on the current selection
        // paths.
        setupEditActions(paths, selection);

        workspace.addNewResourceActions(this, menu);
        menu.add(newFolderAction);
        menu.addSeparator();
        // The root offers paste and export but not the other edit actions. Nested folders get the
        // full edit set instead.
        if (isTopLevelNode()) {
            menu.add(pasteAction);
            menu.addSeparator();
            addExportMenuItem(menu);
        } else {
            addEditActions(menu);
        }

    }


    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> nodes, DeleteReason reason) {
        // Only ResourceNode entries have editors to close. Folder nodes in the list pass straight
        // to the delete action.
        for (AbstractNavTreeNode node : nodes) {
            if (node instanceof ResourceNode)
                ((ResourceNode) node).closeAndCommit();
        }

        ResourceDeleteAction delete = new ResourceDeleteAction(context, (List) nodes,
                reason.getActionWordKey(), workspace.getDescriptor().getNounKey());

        // The action joins the undo history only when execute reports success.
        if (delete.execute()) {
            UndoManager.getInstance().add(delete, undoContext);
        }
    }
    @Override
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        log.debugf("doCopy: %s", selectedChildren);
        // Nodes that are not resource nodes are dropped here, so they contribute nothing to the
        // copied resources.
        List<AbstractResourceNavTreeNode> navTreeChildren = new ArrayList<>();
        for (AbstractNavTreeNode node : selectedChildren) {
            if (node instanceof ResourceNode) {
                ((ResourceNode) node).commitIfOpen();
            }

            if (node instanceof AbstractResourceNavTreeNode) {
                navTreeChildren.add((AbstractResourceNavTreeNode) node);
            }
        }

        List<ProjectResource> resources = AbstractResourceUndoAction.extractProjectResources(navTreeChildren);
        return createResourceCopy(resources);
    }

    @Override
    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        log.debugf("Cut: %s", selectedChildren);
        // The copy is taken and placed on the clipboard before the delete runs, while the
        // resources still exist in the project.
        Transferable tx = doCopy(selectedChildren);
        getClipboard().setContents(tx, null);

        // The Cut reason supplies the action word passed to the delete action, in place of the
        // word used for a plain delete.
        doDelete(selectedChildren, AbstractNavTreeNode.DeleteReason.Cut);

        return tx;
    }
    @Override
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable clipboardContents, boolean isDrop) {
        try {
            // Only the first selected node is used as the paste target. An empty list throws here
            // and ends in the catch below, which shows the error and returns false.
            AbstractNavTreeNode node = selectedChildren.get(0);

            if (pastingOnSelf(selectedChildren, clipboardContents)) {
                return false;
            } else {
                List<ProjectResource> resources;
                // Only resources of this workspace's type are requested from the transferable.
                try {
                    // this may throw, so we need to catch the transfer exception.
                    resources = ResourceTransferUtil.fromTransferable(clipboardContents,
                        new ResourceType[] {workspace.getDescriptor().getResourceType()});
                } catch (ResourceTransferUtil.ResourceTransferException rte) {
                    // The transfer failure is rewrapped as a localized message, which the outer
                    // catch then shows to the user.
                    throw new LocalizedMessageException("NavTree.PasteWrongFormat", new Object[] {rte});
                }

                // we try to get some data, but if it's not there, it's not there.
                if (resources.isEmpty()) {
                    throw new LocalizedMessageException("NavTree.PasteNothingRelevant");
                }

                AbstractResourceNavTreeNode pasteParent;

                // Pasting onto a leaf places the resources in that leaf's parent folder. For
                // example, selecting item A inside folder F pastes into F, while selecting F
                // itself also pastes into F.
                if (node instanceof ResourceNode) {
                    pasteParent = (AbstractResourceNavTreeNode) node.getParent();
                } else {
                    pasteParent = (FolderNode) node;
                }

                ResourcePasteAction action = new ResourcePasteAction(context, node, pasteParent, resources,
                        workspace.getDescriptor().getNounKey());

                if (action.execute()) {
                    UndoManager.getInstance().add(action, undoContext);
                    return true;
                } else {
                    return false;
                }

            }
        } catch (Exception ex) {
            // Every failure, including the localized paste errors thrown above, is shown in a
            // dialog and reported as an unsuccessful paste.
            ErrorUtil.showError(ex);
            return false;
        }
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable clipboard) {
        // Requires exactly one selected node and a clipboard offering the resource flavor. A null
        // selection or a null clipboard gives false.
        return (selectedChildren != null && selectedChildren.size() == 1) &&
               (clipboard != null && clipboard.isDataFlavorSupported(ResourceTransferUtil.DATA_FLAVOR));
    }

    @Override
    public boolean canDrag(List<AbstractNavTreeNode> draggedChildren) {
        return true;
    }

    @Override
    public boolean canDrop(AbstractNavTreeNode dropTarget, List<DataFlavor> flavors) {
        // Accepts drops onto any folder or leaf node of this kind. The offered flavors are not
        // checked here.
        return dropTarget instanceof ResourceFolderNode || dropTarget instanceof ResourceNode;
    }

    @Override
    public void onSelected() {
        // Selecting any folder switches the undo context to this workspace. Selecting the root
        // also switches the workspace to its first tab.
        UndoManager.getInstance().setSelectedContext(undoContext);
        if (isTopLevelNode()) {
            workspace.setSelectedIndex(0);
        }
    }
}
