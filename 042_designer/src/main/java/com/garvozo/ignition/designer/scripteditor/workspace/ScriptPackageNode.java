/*
 * Navigation tree folder node for script packages; the nested ScriptsRootFolder subclass is the
 * project library root. Children are built only from module library resources: folders become
 * nested ScriptPackageNodes, other resources become ModuleNodes, and resources of other types get
 * no node. The popup creates new modules and packages through CreateResourceDialog and checks each
 * name against the existing modules in the target folder. The top-level node adds paste, override
 * and export items, while other nodes add edit actions. Paste takes only module library resources
 * from the clipboard and registers a successful ResourcePasteAction with the undo manager.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.navtree.model.ResourcePasteAction;
import com.garvozo.ignition.designer.project.CreateResourceDialog;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ScriptPackageNode extends ResourceFolderNode {

    /**
     * Creates a folder resource with application scope 7 under this node's path. After creation,
     * it expands this node and selects the new package.
     */
    private final Action newPackageAction = BaseAction.create("ScriptWorkspace.Actions.NewPackage",
            IconUtil.getRootIconScaled("nav/script-package.png", 16),
            () -> CreateResourceDialog.newBuilder()
                    .setContext(context)
                    .setFolder(resourcePath)
                    .setNoun("Package")
                    .setDefaultName("NewPackage")
                    .setNamePredicate(
                            name -> ModuleLibrary.validatePackageName(context.getScriptManager().getModules(),
                                    resourcePath, name))
                    .setResourceBuilder(b -> 
                        b.setApplicationScope(7).setFolder(true))
                    .setOnAfterCreated(path -> {
                        // Expands first, so the new child can be selected in the tree.
                        expand();
                        selectChild(path);
                    })
                    .buildAndDisplay());

    /**
     * Creates a script in this package. addNewScript opens the new tab before this callback runs,
     * and the callback then expands, selects and opens it.
     */
    private final Action newModuleAction = BaseAction.create("ScriptWorkspace.Actions.NewModule",
            IconUtil.getRootIconScaled("nav/script.png", 16),
            () -> addNewScript(workspace, resourcePath,
                    newPath -> {
                        expand();
                        selectChild(newPath);
                        workspace.open(newPath);
                    }));

    /**
     * Resource-less constructor, used only by ScriptsRootFolder.
     */
    private ScriptPackageNode(DesignerContext context, TabbedResourceWorkspace workspace) {
        super(context, workspace);
    }

    private ScriptPackageNode(DesignerContext context, TabbedResourceWorkspace workspace, Resource resource) {
        super(context, workspace, resource);
        setIcon(NavTreeIcon.createIcon("nav/script-library.png"));
    }

    /**
     * A null parentFolder falls back to the module library root path, so a script can be created
     * at the top level. The new script starts with empty text and the default hint scope. After
     * creation, the script's tab opens first, and then the optional onAfter callback receives the
     * new path.
     */
    void addNewScript(TabbedResourceWorkspace workspace, ResourcePath parentFolder,
                      @Nullable Consumer<ResourcePath> onAfter) {
        ResourcePath parentPath = Objects.requireNonNullElseGet(parentFolder, ModuleLibrary.RESOURCE_TYPE::rootPath);

        var builder = CreateResourceDialog.newBuilder()
                .setContext(context)
                .setFolder(parentPath)
                .setNoun("Script")
                .setDefaultName("NewScript")
                .setNamePredicate(name ->
                        ModuleLibrary.validatePackageName(context.getScriptManager().getModules(), parentPath, name))
                .setResourceBuilder(
                        ModuleLibrary.serializeScript("", ModuleLibrary.DEFAULT_HINT_SCOPE))
                .setOnAfterCreated(newPath -> {
                    workspace.open(newPath);
                    if (onAfter != null) {
                        onAfter.accept(newPath);
                    }
                });

        builder.buildAndDisplay();
    }

    @Override
    protected AbstractNavTreeNode createChildNode(Resource r) {
        // Resources of any other type produce a null child.
        if (ModuleLibrary.RESOURCE_TYPE.equals(r.getResourceType())) {
            if (r.isFolder()) {
                return new ScriptPackageNode(context, workspace, r);
            } else {
                return new ModuleNode(context, workspace, r);
            }
        }
        return null;
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu,
                                 TreePath[] paths,
                                 List<AbstractNavTreeNode> selection,
                                 int modifiers) {

        // Runs first, so the edit and paste actions added below are set up for the paths and
        // selection that were clicked.
        setupEditActions(paths, selection);

        menu.add(newModuleAction);
        menu.add(newPackageAction);
        menu.addSeparator();

        // The top-level node offers paste, override and export; nested packages get the standard
        // edit actions.
        if (isTopLevelNode()) {
            menu.add(pasteAction);

            addOverrideOrDiscardOverridesMenuItem(menu);

            menu.addSeparator();
            addExportMenuItem(menu);
        } else {
            addEditActions(menu);
        }
    }

    @Override
    protected boolean isValidName(@NonNull String aName) {
        return super.isValidName(aName) &&
                ModuleLibrary.validatePackageName(context.getScriptManager().getModules(), resourcePath.getParent(),
                        aName);
    }

    @Override
    protected String getInvalidNameErrorMessage(String attemptedName) {
        return BundleUtil.i18n("NavTree.InvalidName.Script", attemptedName);
    }

    @Override
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren,
                           Transferable clipboardContents, boolean isDrop) {
        // Stays false when the paste is refused or fails. Failures are shown in an error dialog
        // and are not thrown to the caller.
        boolean pasteCompleted = false;
        try {
            // An empty selection throws here, and the outer catch shows that as an error.
            AbstractNavTreeNode node = selectedChildren.get(0); // Only the first selected node is used as the target.
            // Prevent paste from occuring if parent node is equal to selected node
            if (pastingOnSelf(selectedChildren, clipboardContents)) {
                return false;
            }
            List<Resource> transferResources;
            try {
                // Only module library resources are requested from the clipboard. Malformed JSON
                // becomes the localized wrong-format message.
                transferResources =
                        ResourceTransferUtil.fromTransferable(clipboardContents,
                                new ResourceType[]{ModuleLibrary.RESOURCE_TYPE});
            } catch (JsonSyntaxException je) {
                throw new LocalizedMessageException("ModuleNav.Paste.WrongFormat");
            }
            // For example, a clipboard holding only other resource types yields an empty list and
            // the no-modules message.
            if (transferResources.isEmpty()) {
                throw new LocalizedMessageException("ModuleNav.Paste.NoModules");
            }

            // if the currently selected node in the nav tree is an individual script, get its parent.
            // That parent should be the FolderNode to paste into.
            AbstractResourceNavTreeNode destinationParentNode;
            // Pasting onto a script puts the copy beside it, in the script's parent. Any other
            // node must be a FolderNode; otherwise the cast throws and ends in the error dialog.
            if (node instanceof ModuleNode) {
                destinationParentNode = (AbstractResourceNavTreeNode) node.getParent();
            } else {
                destinationParentNode = (FolderNode) node;
            }

            ResourcePasteAction action =
                    new ResourcePasteAction(context, node, destinationParentNode, transferResources, "Module.Noun");
            // Name format used to derive a distinct module name when pasting into the same folder.
            action.setNameFormat("_%s");
            // Only a paste that executes is recorded for undo, keyed by ModuleNode.class.
            if (action.execute()) {
                UndoManager.getInstance().add(action, ModuleNode.class);
                pasteCompleted = true;
            }
        } catch (Exception ex) {
            ErrorUtil.showError(ex);
        }
        return pasteCompleted;

    }

    /**
     * Library root node with a localized display name and no backing resource.
     */
    static class ScriptsRootFolder extends ScriptPackageNode {
        ScriptsRootFolder(DesignerContext context, ScriptWorkspace workspace) {
            super(context, workspace);
            setIcon(NavTreeIcon.createIcon("nav/script-library.png"));
            setName(BundleUtil.i18n("NavTree.ProjectLibrary.Name"));
        }

        @Override
        public void onSelected() {
            // Selecting the root switches the workspace to its first tab, index 0.
            workspace.setSelectedIndex(0);
        }
    }
}
