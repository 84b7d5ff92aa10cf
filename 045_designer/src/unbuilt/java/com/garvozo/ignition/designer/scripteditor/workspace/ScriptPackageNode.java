/*
 * Builds the folder levels of the script library tree: the root, through the nested
 * ScriptsRootFolder, and each package below it. createChildNode turns folder resources of the
 * module library type into further ScriptPackageNodes and other resources of that type into
 * ModuleNodes, so the tree is built from these two classes. Popup actions create packages and
 * modules through CreateResourceDialog. The cut, copy, paste, delete and drag handlers work on the
 * selected children. Before a delete they close any of those scripts open in the shared
 * ScriptWorkspace, and they record deletes and pastes with the UndoManager.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.script.ModuleLibrary;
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

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public class ScriptPackageNode extends FolderNode {
    protected ScriptWorkspace workspace;

    /**
     * Opens the create dialog for a sub-package of this node. The name must be a valid package
     * name among the modules already in this folder, and the new resource is a folder.
     */
    private final Action newPackageAction = BaseAction.create(
        "ScriptWorkspace.Actions.NewPackage",
        IconUtil.getRootIconScaled("nav/script-package.png", 16), () ->
            CreateResourceDialog.newBuilder()
                .setContext(context)
                .setFolder(resourcePath)
                .setNoun("Package")
                .setDefaultName("NewPackage")
                .setNamePredicate(name -> ModuleLibrary.validatePackageName(
                    context.getScriptManager().getModules(), resourcePath, name))
                .setResourceBuilder(builder -> builder
                    .setApplicationScope(7)
                    .setFolder(true))
                .setOnAfterCreated(path -> {
                    // The package is expanded first so that the new child node is present when it
                    // is selected.
                    expand();
                    selectChild(path);
                })
                .buildAndDisplay());

    /**
     * Creates a module in this package through addNewScript, which opens the new script. The
     * callback then expands this package and selects the new child.
     */
    private final Action newModuleAction = BaseAction.create(
        "ScriptWorkspace.Actions.NewModule",
        IconUtil.getRootIconScaled("nav/script.png", 16), () ->
            addNewScript(workspace, resourcePath, newPath -> {
                expand();
                selectChild(newPath);
                workspace.openScript(newPath);
            }));

    /**
     * Root constructor: there is no backing folder resource, only the module library resource type
     * and scope 7. ScriptsRootFolder sets the icon and name.
     */
    private ScriptPackageNode(DesignerContext context, ScriptWorkspace workspace) {
        super(context, ModuleLibrary.RESOURCE_TYPE, 7);
        this.workspace = workspace;
    }

    /**
     * Package constructor: the node takes the application scope of its own folder resource.
     */
    private ScriptPackageNode(DesignerContext context, ScriptWorkspace workspace, ProjectResource folder) {
        super(context, folder, folder.getApplicationScope());
        this.workspace = workspace;
        setIcon(NavTreeIcon.createIcon("nav/script-library.png"));
    }

    /**
     * Creates a new script using the standard dialog. The parent folder may be null, in which case the
     * script library root is used.
     */
    void addNewScript(ScriptWorkspace workspace, ResourcePath parentFolder, @Nullable Consumer<ResourcePath> onAfter) {
        ResourcePath parentPath;

        if (parentFolder == null) {
            parentPath = ModuleLibrary.RESOURCE_TYPE.rootPath();
        } else {
            parentPath = parentFolder;
        }

        // The name predicate checks against the modules under parentPath. The new resource carries
        // an empty code.py entry, so the script exists with no text.
        CreateResourceDialog.newBuilder()
            .setContext(context)
            .setFolder(parentPath)
            .setNoun("Script")
            .setDefaultName("NewScript")
            .setNamePredicate(name -> ModuleLibrary.validatePackageName(
                context.getScriptManager().getModules(), parentPath, name))
            .setResourceBuilder(builder -> builder
                .setApplicationScope(7)
                .putData("code.py", new byte[0]))
            .setOnAfterCreated(newPath -> {
                // The workspace opens the script before onAfter runs, so the callback always sees
                // it open.
                workspace.openScript(newPath);
                if (onAfter != null) {
                    onAfter.accept(newPath);
                }
            })
            .buildAndDisplay();
    }

    @Override
    protected AbstractNavTreeNode createChildNode(ProjectResource r) {
        // Folders of the module library type become packages and other resources of that type
        // become modules. Any other resource type returns null.
        if (ModuleLibrary.RESOURCE_TYPE.equals(r.getResourceType())) {
            if (r.isFolder()) return new ScriptPackageNode(context, workspace, r);
            else              return new ModuleNode(context, workspace, r.getResourceId());
        }
        return null;
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        // Edit actions are prepared for the current selection before any of them is added to the
        // menu.
        setupEditActions(paths, selection);

        menu.add(newModuleAction);
        menu.add(newPackageAction);
        menu.addSeparator();

        // The top-level node gets only paste and export, with no rename or delete. Packages get
        // the full edit set.
        if (!isTopLevelNode()) {
            addEditActions(menu);
        } else {
            menu.add(pasteAction);
            menu.addSeparator();
            addExportMenuItem(menu);
        }
    }

    @Override
    public Icon getExpandedIcon() {
        // The same icon is used whether the node is expanded or collapsed.
        return getIcon();
    }

    @Override
    public String getWorkspaceName() {
        // The root always names the script workspace. A package does so only while the frame
        // editor is closed.
        if (isTopLevelNode() || !workspace.isFrameEditorOpen()) return "script-workspace";
        else                                                    return null;
    }

    @Override
    public boolean isEditable() {
        // The root can never be renamed; a package follows the base rule.
        return !isTopLevelNode() && super.isEditable();
    }

    @Override
    protected boolean isValidName(@Nonnull String aName) {
        return super.isValidName(aName) &&
            ModuleLibrary.validatePackageName(
                context.getScriptManager().getModules(),
                resourcePath.getParent(),
                aName);
    }

    @Override
    protected String getInvalidNameErrorMessage(String attemptedName) {
        return BundleUtil.i18n("NavTree.InvalidName.Script", attemptedName);
    }

    @Override
    public void onEdit(String newTextValue) {
        super.onEdit(newTextValue);
        // A ScriptTab's title is built from its folder path, which a package rename changes. The
        // workspace refresh runs after the base rename has finished.
        workspace.refreshSelectedScripts();
    }

    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> children, DeleteReason reason) {
        // Every open script under the deleted nodes is closed first: module nodes directly, and
        // packages through a recursive walk of their children.
        for (AbstractNavTreeNode node : children) {
            if (node instanceof ModuleNode) ((ModuleNode) node).closeIfOpen();
            else                            closeAllChildren(node);
        }

        ResourceDeleteAction delete = new ResourceDeleteAction(
            context, (List) children, reason.getActionWordKey(), "ModuleNav.UndoNoun");

        // Only a delete that executes is recorded for undo, filed under ModuleNode.class.
        if (delete.execute()) UndoManager.getInstance().add(delete, ModuleNode.class);
    }

    @Override
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        // The unchecked cast expects every selected child to be a resource node, since the project
        // resources are extracted from them.
        List<AbstractResourceNavTreeNode> navTreeChildren = (List<AbstractResourceNavTreeNode>)selectedChildren;
        List<ProjectResource> resources = AbstractResourceUndoAction.extractProjectResources(navTreeChildren);
        return createResourceCopy(resources);
    }

    @Override
    public boolean canDrag(List<AbstractNavTreeNode> draggedChildren) {
        // Any selection may be dragged, but canDrop accepts only a package or a module as the
        // target.
        return true;
    }

    @Override
    public boolean canDrop(AbstractNavTreeNode dropTarget, List<DataFlavor> flavors) {
        return dropTarget instanceof ScriptPackageNode
            || dropTarget instanceof ModuleNode;
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable clipboard) {
        // Paste needs this node to be the edit action handler, exactly one selected child as the
        // target, and clipboard content in the resource transfer flavor.
        return isEditActionHandler() && selectedChildren != null && selectedChildren.size() == 1 && //one child selected
            clipboard != null && clipboard.isDataFlavorSupported(ResourceTransferUtil.DATA_FLAVOR);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable clipboardContents, boolean isDrop) {
        boolean pasteCompleted = false;

        try {
            // The single selected child that canPaste requires is the paste target.
            AbstractNavTreeNode node = selectedChildren.get(0);
            // When pastingOnSelf reports the target among the copied content, the method returns
            // false and shows no error.
            if (pastingOnSelf(selectedChildren, clipboardContents)) return false;

            List<ProjectResource> transferResources;
            try {
                transferResources = ResourceTransferUtil.fromTransferable(clipboardContents,
                    ModuleLibrary.RESOURCE_TYPE);
            }
            catch (JsonSyntaxException je) {
                // Malformed clipboard JSON becomes a localized error. It and the other failures
                // below reach the outer catch, are shown by ErrorUtil, and leave the result false.
                throw new LocalizedMessageException("ModuleNav.Paste.WrongFormat");
            }

            // Content that holds no module library resources is rejected with its own message.
            if (transferResources.isEmpty()) throw new LocalizedMessageException("ModuleNav.Paste.NoModules");

            AbstractResourceNavTreeNode destinationParentNode;

            // Pasting onto a module puts the resources into that module's parent package, and
            // pasting onto a package puts them inside it. Example: target a module in package a,
            // and the copies land in a.
            if (node instanceof ModuleNode) {
                destinationParentNode = (AbstractResourceNavTreeNode)node.getParent();
            }
            else {
                destinationParentNode = (FolderNode)node;
            }

            ResourcePasteAction action = new ResourcePasteAction(context, node, destinationParentNode,
                transferResources, "Module.Noun");

            if (action.execute()) {
                // Only a paste that executes is recorded for undo and reported as completed.
                UndoManager.getInstance().add(action, ModuleNode.class);
                pasteCompleted = true;
            }
        } catch (Exception ex) {
            ErrorUtil.showError(ex);
        }

        return pasteCompleted;
    }

    @Override
    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        // Cut builds the Transferable before the delete removes the resources, places it on the
        // clipboard, and then deletes with the Cut reason.
        Transferable tx = doCopy(selectedChildren);
        getClipboard().setContents(tx, null);
        doDelete(selectedChildren, DeleteReason.Cut);
        return tx;
    }

    private static void closeAllChildren(AbstractNavTreeNode node) {
        // Collections.list copies the children into a list before the walk. Module nodes are
        // closed, and any other child is taken as a nav tree node and walked in turn.
        for (Object obj : Collections.list(node.children())) {
            if (obj instanceof ModuleNode) ((ModuleNode) obj).closeIfOpen();
            else                           closeAllChildren((AbstractNavTreeNode) obj);
        }
    }

    /**
     * Root of the script library. Selecting it shows the workspace's welcome tab instead of a
     * script.
     */
    static class ScriptsRootFolder extends ScriptPackageNode {
        ScriptsRootFolder(DesignerContext context, ScriptWorkspace workspace) {
            super(context, workspace);
            setIcon(NavTreeIcon.createIcon("nav/script-library.png"));
            setName(BundleUtil.i18n("NavTree.ProjectLibrary.Name"));
        }

        @Override
        public void onSelected() {
            workspace.selectWelcomeTab();
        }
    }
}
