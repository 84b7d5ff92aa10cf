/*
 * Navigation tree node for a resource folder. It loads its children by browsing the project at its
 * path, sorts them with folders first and then by path, and builds each child through the
 * subclass's createChildNode. While installed, it listens to project resource events. It recreates
 * its children when a direct child is created, deleted or changes inheritance, or when a child
 * shown as a non-folder becomes a folder. If this folder itself turns into a non-folder resource,
 * it recreates its parent instead. It also provides a new-folder action and paste checks. Its
 * override cascades to children and is refused for module nodes.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.NavTreePanel;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.project.CreateResourceDialog;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.DesignerProjectResourceListener;
import com.garvozo.ignition.designer.project.InheritanceChangeOperation;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import org.apache.log4j.LogManager;
import org.jetbrains.annotations.NotNull;

public abstract class FolderNode extends AbstractResourceNavTreeNode {

    /**
     * Derived from the path in the constructor. The new-folder action uses this type's root path
     * when the folder has no project resource.
     */
    private final ResourceType resourceType;
    protected int resourceScope;
    protected Icon expandedIcon = NavTreeIcon.createIcon("nav/folder-open.png");
    protected Action newFolderAction;

    protected FolderNode(DesignerContext context, Resource resource, int scope) {
        this(context, resource, scope, false);
    }

    /**
     * Only this resource-based constructor sets the name and the closed-folder icon. The
     * path-based and type-based constructors leave both to the subclass.
     */
    protected FolderNode(DesignerContext context, Resource resource, int scope, boolean isModuleNode) {
        this(context, resource.getResourcePath(), scope, isModuleNode);
        setName(resource.getResourceName());
        setIcon(NavTreeIcon.createIcon("nav/folder-closed.png"));
    }

    protected FolderNode(DesignerContext context, ResourceType resourceType, int scope) {
        this(context, resourceType, scope, false);
    }

    protected FolderNode(DesignerContext context, ResourcePath path, int scope) {
        this(context, path, scope, false);
    }

    protected FolderNode(DesignerContext context, ResourceType resourceType, int scope, boolean isModuleNode) {
        this(context, resourceType.rootPath(), scope, isModuleNode);
    }

    /**
     * Every other constructor ends here.
     */
    protected FolderNode(DesignerContext context, ResourcePath path, int scope, boolean isModuleNode) {
        super(context, path, isModuleNode);
        resourceType = path.getResourceType();
        this.resourceScope = scope;
        // Runs after resourceType and resourceScope are assigned, because the action copies both
        // values when it is built. A later change to resourceScope does not reach an action that
        // already exists.
        this.newFolderAction = createNewFolderAction();
    }

    @Override
    protected boolean isTopLevelNode() {
        return getResourcePath().getPath().isRoot();
    }

    @Override
    public boolean isEditActionHandler() {
        return isTopLevelNode();
    }

    @Override
    protected void setupEditActions(TreePath[] paths, List<AbstractNavTreeNode> selection) {
        super.setupEditActions(paths, selection);
        // Enabled only when this folder is the one and only selected node. For example, selecting
        // this folder together with a sibling disables New Folder.
        newFolderAction.setEnabled((selection.size() == 1 && selection.get(0) == this));
    }

    @Override
    public boolean isProtectedEnabled() {
        return false;
    }

    protected DesignableProject project() {
        return context.getProject();
    }

    @Override
    public void install(AbstractNavTreeNode parent) {
        super.install(parent);
        // The listener is added on install and removed on uninstall. Keeping these two calls
        // paired stops an uninstalled node from rebuilding itself in response to project events.
        context.getProject().addResourceListener(updateListener);
    }

    @Override
    protected void uninstall() {
        super.uninstall();
        context.getProject().removeResourceListener(updateListener);
    }

    @Override
    public Icon getExpandedIcon() {
        return expandedIcon;
    }

    @Override
    protected void addOverrideEnabledMenuItem(JPopupMenu menu) {
        // Not allowed
    }

    @Override
    protected void addRevertMenuItem(JPopupMenu menu) {
        // Not allowed
    }

    /**
     * Every handler uses findAny, so a batch of operations triggers at most one recreate, however
     * many operations match.
     */
    private final ResourceListener updateListener = new DesignerProjectResourceListener() {
        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            resources.stream()
                    .filter(op -> requiresRecreate(op.getResourceId()))
                    .findAny()
                    .ifPresent(op -> recreate());
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
            signatures.stream()
                    .filter(op -> requiresRecreate(op.getResourceId()))
                    .findAny()
                    .ifPresent(op -> recreate());
        }

        @Override
        public void resourcesInheritanceChanged(List<InheritanceChangeOperation> changes) {
            changes.stream()
                    .filter(op -> requiresRecreate(op.getResourceId()))
                    .findAny()
                    .ifPresent(op -> recreate());
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> changes) {
            // When this folder has been changed into a resource, the parent must recreate its children
            var folderToResource = changes.stream()
                    .filter(op -> getResourceId().equals(op.getResourceId()))
                    .filter(op -> !op.getResource().isFolder()
                            && !getResourcePath().isModuleFolder())
                    .findAny();

            // The operation must target this node's own id and report a non-folder resource.
            // Module-folder paths are excluded, so a module root never triggers a recreate of its
            // parent.
            if (folderToResource.isPresent()) {
                getParent().recreate();
            }
            else {
                // If a child that is not a FolderNode has turned into a folder, recreate this node's children
                changes.stream()
                        .filter(op -> {
                            if (requiresRecreate(op.getResourceId())) {
                                // The child is looked up by resource name among the children
                                // currently loaded. If no child is found, the operation is
                                // ignored.
                                AbstractNavTreeNode child = findChild(op.getResource().getResourceName());
                                // Example: a child shown as a plain resource node whose modify
                                // operation now reports isFolder true causes a recreate. A child
                                // that is already a FolderNode, or a resource that is still a
                                // non-folder, causes nothing.
                                boolean wasResource = child != null && !(child instanceof FolderNode);
                                return wasResource && op.getResource().isFolder();
                            }
                            return false;
                        })
                        .findAny()
                        .ifPresent(op -> recreate());
            }
        }
    };

    @Override
    protected void setName(String name) {
        super.setName(name);
        setText(name);
    }

    /**
     * Matches direct children only. For a folder at a/b, the id a/b/c matches, but a/b/c/d does
     * not. Module-folder paths never match.
     */
    protected boolean requiresRecreate(ResourceId id) {
        ResourcePath path = id.getResourcePath();

        return !path.isModuleFolder() && path.getParent().equals(getResourcePath());
    }

    @Override
    protected List<AbstractNavTreeNode> loadChildren() {
        ResourcePath path = getResourcePath();
        // An empty Optional from browse, meaning nothing exists at the path, yields no children.
        Collection<Resource> resources = (Collection<Resource>) project()
                .browse(path)
                .orElse(Collections.emptyList());

        List<AbstractNavTreeNode> children = new ArrayList<>(resources.size());
        resources.stream()
                .sorted(RESOURCE_COMPARATOR)
                .forEachOrdered(r -> {
                    // A failure while building one child is logged and only that child is left
                    // out. A null result is also left out, so a subclass can return null to hide a
                    // resource.
                    try {
                        AbstractNavTreeNode node = createChildNode(r);
                        if (node != null) {
                            children.add(node);
                        }
                    }
                    catch (Exception e) {
                        LogManager.getLogger(getClass())
                                .error("Error creating child node.", e);
                    }
                });

        return children;
    }

    /**
     * @deprecated
     * use {@link #getResourcePath()}
     */
    @Deprecated(since = "8.3.1", forRemoval = true)
    protected ResourcePath getPath() {
        // Alias kept for callers of the old name; it returns the same path.
        return getResourcePath();
    }

    /**
     * Called once per browsed resource, in sorted order. Returning null skips that resource.
     */
    protected abstract AbstractNavTreeNode createChildNode(Resource r);

    @NotNull
    protected NewFolderAction createNewFolderAction() {
        // The parent is this folder's project resource. When there is none, the action falls back
        // to the resource type's root path.
        return new NewFolderAction(context, resourceType, resourceScope,
            getProjectResource().orElse(null), this);
    }

    public static class NewFolderAction extends BaseAction {
        /**
         * Read once when the class loads.
         */
        private static final String newName = BundleUtil.i18n("NavTree.NewFolderAction.DefaultNewFolderName");
        protected DesignerContext context;
        protected ResourceType resourceType;
        protected int scope;
        protected Resource parent;
        protected AbstractResourceNavTreeNode parentNode;

        public NewFolderAction(DesignerContext context, ResourceType resourceType, int scope, Resource parent, AbstractResourceNavTreeNode parentNode) {
            super("NavTree.NewFolderAction", VectorIcons.get("folder-new"));
            this.context = context;
            this.resourceType = resourceType;
            this.scope = scope;
            this.parent = parent;
            this.parentNode = parentNode;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The dialog creates a folder resource with the stored scope under the parent's path.
            // After creation it selects the new child in the parent node. The bound method
            // reference calls getParentNode when the dialog is built, so an override of
            // getParentNode chooses the target node at that moment.
            CreateResourceDialog.newBuilder()
                    .setContext(context)
                    .setFolder(parent == null ? resourceType.rootPath() : parent.getResourcePath())
                    .setNoun("Folder")
                    .setDefaultName(newName)
                    .setResourceBuilder(builder -> builder
                            .setApplicationScope(scope)
                            .setFolder(true))
                    .setOnAfterCreated(getParentNode()::selectChild)
                    .buildAndDisplay();
        }

        protected AbstractResourceNavTreeNode getParentNode() {
            return parentNode;
        }
    }

    /** Sorts child resources folders first, then by resource path */
    public static final Comparator<Resource> RESOURCE_COMPARATOR = Comparator.comparing(Resource::isFolder)
            .reversed()
            .thenComparing(Resource::getResourcePath);

    /**
     * Refuses a drop when any dragged path equals the drop target or is one of its ancestors,
     * because isDescendant counts the path itself. It also refuses when the target is already the
     * dragged node's parent. For example, dragging /p/a/b onto /p/a, or onto /p/a/b/c, is refused.
     */
    protected boolean canPaste(List<TreePath> paths, TreePath droppedOn) {
        for (TreePath path : paths) {
            if (path.isDescendant(droppedOn) ||
                    (path.getParentPath().getLastPathComponent() == droppedOn.getLastPathComponent())) {
                return false;
            }
        }
        return true;
    }

    protected boolean pastingOnSelf(List<? extends AbstractNavTreeNode> selectedChildren, Transferable transferable) {
        // Expects a non-empty list and treats its first element as the drop target.
        AbstractNavTreeNode node = selectedChildren.get(0);
        List<TreePath> treePaths;
        try {
            // If the transferable lacks the tree-path flavor or cannot be read, the paste is
            // treated as not being onto itself.
            treePaths = (List<TreePath>) transferable.getTransferData(NavTreePanel.TREEPATH_FLAVOR);
        }
        catch (UnsupportedFlavorException | IOException e) {
            return false;
        }
        // The target path is rebuilt from the model's root down to the node. Pasting onto self is
        // simply the negation of canPaste.
        return !canPaste(treePaths, new TreePath(model.getPathToRoot(node)));
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    /**
     * Base for find/replace popup actions; can expand and select a node together with all its descendants.
     */
    public abstract static class FindReplaceAction extends AbstractNavTreeNode.PopupAction {
        protected FindReplaceAction(String bundleKey) {
            super(bundleKey, VectorIcons.get("find-replace"));
        }

        /**
         * Recurses depth first. Each node is expanded and added to the selection before its
         * children are visited.
         */
        protected void expandAndAddToSelection(AbstractNavTreeNode node) {
            node.expand();
            node.select(true);
            for (AbstractNavTreeNode child : node) {
                expandAndAddToSelection(child);
            }
        }
    }

    @Override
    protected OverrideResult override() {
        //Do not allow module nodes to be overridden
        if (isModuleNode()) {
            return new OverrideResult(OverrideResultStatus.OVERRIDE_NOT_ALLOWED);
        }
        OverrideResult result = super.override();
        // Children are overridden only after this node's override succeeds. A failed or refused
        // override leaves the descendants untouched.
        if (result.status == OverrideResultStatus.SUCCESS) {
            overrideChildren();
        }
        return result;
    }

    private void overrideChildren() {
        // Children that are not resource nodes are skipped.
        performOnAllChildren(this, c -> {
            if (c instanceof AbstractResourceNavTreeNode) {
                ((AbstractResourceNavTreeNode) c).override();
            }
        });
    }

    @Override
    protected void modifyOverrideAction(BaseAction baseAction) {
        // Relabels the override action as overriding the children, to match the cascade done in
        // override.
        overrideAction.setBundleKey("NavTree.Actions.OverrideChildren");
    }

    @Override
    public boolean isOverridden() {
        //Module nodes cannot be overridden
        if (isModuleNode()) {
            // Module nodes always report not overridden, which matches the refusal in override.
            return false;
        }
        return super.isOverridden();
    }
}
