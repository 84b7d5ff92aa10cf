/*
 * Project browser folder node for one event script resource type. It creates a child node for each
 * resource of that type: a nested folder with the same settings, or an editable script node. It
 * supports copying selected resources, deleting them after closing their editors, and pasting
 * clipboard resources as an undoable action. Its context menu offers a new-script action, which
 * opens a create dialog seeded from the resource builder supplier and then opens the new script.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceUndoAction;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.navtree.model.ResourcePasteAction;
import com.garvozo.ignition.designer.project.CreateResourceDialog;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.awt.datatransfer.Transferable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import org.jspecify.annotations.Nullable;

public class EventScriptFolderNode extends FolderNode {
    protected final TabbedResourceWorkspace workspace;
    private final String titleKey;
    private final int scope;
    /**
     * A supplier, so each new resource gets its own builder from get(). It is passed on to nested
     * folders and script nodes.
     */
    private final Supplier<Consumer<ResourceBuilder>> defaultResourceBuilder;
    /**
     * Not assigned here; it is used for the new-script action and for child script nodes, so it
     * stays null unless it is set elsewhere.
     */
    protected Icon newResourceIcon;

    protected EventScriptFolderNode(
            TabbedResourceWorkspace workspace,
            ResourceType resourceType,
            String titleKey,
            int scope,
            Supplier<Consumer<ResourceBuilder>> defaultResourceBuilder
    ) {
        // Both the title and tooltip text come from the title key, using the suffixes ".Name" and
        // ".Desc".
        super(workspace.getContext(), resourceType, scope);

        this.workspace = workspace;
        this.titleKey = titleKey;
        this.scope = scope;
        this.defaultResourceBuilder = defaultResourceBuilder;

        setName(BundleUtil.i18n(titleKey + ".Name"));
        setText(BundleUtil.i18n(titleKey + ".Name"));
        setTooltip(BundleUtil.i18n(titleKey + ".Desc"));
    }

    @Override
    protected AbstractNavTreeNode createChildNode(Resource resource) {
        // Only resources of this node's type get a node; anything else falls through to null.
        if (getResourceType().equals(resource.getResourceType())) {

            if (resource.isFolder()) {
                // Nested folders receive the same workspace, title key, scope and builder
                // supplier, so they create and name scripts the same way.
                return new EventScriptFolderNode(
                        workspace,
                        resource.getResourceType(),
                        titleKey,
                        scope,
                        defaultResourceBuilder
                );
            } else {
                // Script nodes are made editable through an anonymous subclass.
                return new EventScriptNode(
                        workspace,
                        resource.getResourcePath(),
                        newResourceIcon,
                        defaultResourceBuilder
                ) {
                    @Override
                    public boolean isEditable() {
                        return true;
                    }
                };
            }
        }

        return null;
    }

    @Override
    public @Nullable Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        // Non-resource nodes in the selection are dropped before the resources are extracted for
        // the copy.
        List<AbstractResourceNavTreeNode> navTreeChildren = new ArrayList<>();

        for (AbstractNavTreeNode node : selectedChildren) {
            if (node instanceof AbstractResourceNavTreeNode eventNode) {
                navTreeChildren.add(eventNode);
            }
        }

        List<Resource> resources = AbstractResourceUndoAction.extractProjectResources(navTreeChildren);

        return createResourceCopy(resources);
    }

    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> selectedChildren, AbstractNavTreeNode.DeleteReason reason) {
        // close any open editors for the scripts being deleted
        for (AbstractNavTreeNode node : selectedChildren) {
            if (node instanceof EventScriptNode eventNode) {
                eventNode.close();
            }
        }

        // The raw List cast lets the wildcard-typed selection be passed to deleteResource. The
        // reason supplies the action word key for the delete.
        EventScriptNode.deleteResource(context, (List) selectedChildren, reason.getActionWordKey(), getResourceType());
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, @Nullable Transferable data) {
        // Paste is allowed only with exactly one selected node and clipboard data in the resource
        // transfer flavor.
        return (
                selectedChildren != null &&
                        selectedChildren.size() == 1 &&
                        data != null &&
                        data.isDataFlavorSupported(ResourceTransferUtil.DATA_FLAVOR)
        );
    }

    @Override
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable clipboardContents, boolean isDrop) {
        try {
            // get(0) relies on canPaste having required exactly one selected node.
            AbstractNavTreeNode node = selectedChildren.get(0);

            List<Resource> resources;
            try {
                resources = ResourceTransferUtil.fromTransferable(clipboardContents, getResourceType());
            }
            catch (ResourceTransferUtil.ResourceTransferException rte) {
                // A format error becomes a localized message. This and the empty-result case below
                // are both caught by the outer catch, shown to the user, and reported as false.
                throw new LocalizedMessageException("NavTree.PasteWrongFormat", rte);
            }
            if (resources.isEmpty()) {
                throw new LocalizedMessageException("NavTree.PasteNothingRelevant");
            }

            // When a script node is selected, the paste goes into its parent folder; otherwise the
            // selected node is used as the folder itself.
            AbstractResourceNavTreeNode pasteParent = node instanceof EventScriptNode eventScriptNode ?
                                                      (AbstractResourceNavTreeNode) eventScriptNode.getParent() : (EventScriptFolderNode) node;

            ResourcePasteAction action = new ResourcePasteAction(
                    context,
                    node,
                    pasteParent,
                    resources,
                    workspace.getDescriptor().getNounKey());

            // The action is added to the undo history only if it executed; a failed paste leaves
            // nothing to undo.
            if (!action.execute()) {
                return false;
            }

            // Registered under this resource type, which matches the undo context that onSelected
            // sets.
            UndoManager.getInstance().add(action, getResourceType());

            return true;
        }
        catch (Exception ex) {
            ErrorUtil.showError(ex);
            return false;
        }
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        // The copy, paste and delete actions are set up for this selection before any menu item is
        // added.
        setupEditActions(paths, selection);

        menu.add(createNewScriptAction());

        // Top-level folders get paste, override handling and export. Nested folders get the
        // standard edit actions instead.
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
    public void onSelected() {
        // Switches the undo manager to this resource type, so undo and redo apply to these scripts
        // while the folder is selected.
        UndoManager.getInstance().setSelectedContext(resourcePath.getResourceType());
    }

    /**
     * After the dialog creates a script, the folder expands, selects the new child and opens it.
     */
    protected BaseAction createNewScriptAction() {
        return BaseAction.create(
                titleKey + ".Actions",
                newResourceIcon,
                () -> addNewScript(workspace, resourcePath, newPath -> {
                    expand();
                    selectChild(newPath);
                    workspace.open(newPath);
                })
        );
    }

    public void addNewScript(
            TabbedResourceWorkspace workspace,
            ResourcePath parentFolder,
            Consumer<ResourcePath> onAfter
    ) {
        // A null parent folder falls back to the root path of this node's resource type.
        ResourcePath parentPath = Objects.requireNonNullElseGet(parentFolder, getResourceType()::rootPath);

        // The dialog gets a fresh builder from the supplier. After creation it opens the new path
        // and then runs onAfter when one was given.
        CreateResourceDialog.newBuilder()
                .setContext(workspace.getContext())
                .setFolder(parentPath)
                .setNoun(BundleUtil.i18n(titleKey + ".Name"))
                .setTitle(BundleUtil.i18n(titleKey + ".Actions.Name"))
                .setResourceBuilder(defaultResourceBuilder.get())
                .setOnAfterCreated(newPath -> {
                    workspace.open(newPath);

                    if (onAfter != null) {
                        onAfter.accept(newPath);
                    }
                })
                .buildAndDisplay();
    }

}
