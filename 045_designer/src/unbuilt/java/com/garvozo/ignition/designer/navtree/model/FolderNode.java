/*
 * Shows one folder of project resources, or the root of a resource type, as a designer navigation
 * tree node whose children are built by a subclass. Children are loaded by browsing the project at
 * this node's path, sorted folders-first, and handed one by one to createChildNode. While the node
 * is installed, a project listener watches create, delete, inheritance and modify batches. When a
 * change touches this node or a direct child, it calls recreate on this node or its parent. A
 * nested new-folder action creates a subfolder here and is enabled only when this node alone is
 * selected.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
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
import java.util.Objects;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import org.apache.log4j.LogManager;

public abstract class FolderNode extends AbstractResourceNavTreeNode {
    private ResourceType resourceType;
    protected int resourceScope;

    protected Icon expandedIcon = NavTreeIcon.createIcon("nav/folder-open.png");
    protected Action newFolderAction;

    /**
     * Delegates to the path constructor first, so resourceType, scope and newFolderAction are set
     * before the name and icons are applied.
     */
    protected FolderNode(DesignerContext context, ProjectResource resource, int scope) {
        this(context, resource.getResourcePath(), scope);

        setName(resource.getResourceName());
        setIcon(NavTreeIcon.createIcon("nav/folder-closed.png"));

        if (isInherited()) {
            // Inherited folders get a grayed copy of the open-folder icon; the cast throws
            // ClassCastException unless expandedIcon is an ImageIcon at this point.
            expandedIcon = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) expandedIcon).getImage()));
        }
    }

    /**
     * Builds a node for the root path of the given type.
     */
    protected FolderNode(DesignerContext context, ResourceType resourceType, int scope) {
        this(context, resourceType.rootPath(), scope);
    }

    protected FolderNode(DesignerContext context, ResourcePath path, int scope) {
        super(context, path);
        resourceType = path.getResourceType();
        resourceScope = scope;
        // getProjectResource() may be empty, and the action then receives a null parent and falls
        // back to the type's root path as the target folder.
        newFolderAction = new NewFolderAction(context, resourceType, resourceScope, getProjectResource().orElse(null), this);
    }

    protected boolean isTopLevelNode() {
        return resourcePath.getPath().isRoot();
    }

    @Override
    public boolean isEditActionHandler() {
        // Only a node whose path is the root of its type acts as edit-action handler.
        return isTopLevelNode();
    }

    @Override
    protected void setupEditActions(TreePath[] selectedPaths, List<AbstractNavTreeNode> selectedChildren) {
        super.setupEditActions(selectedPaths, selectedChildren);
        // Enabled only for a single selection that is this very node; selecting a child or several
        // nodes disables New Folder.
        newFolderAction.setEnabled(selectedChildren.size() == 1 && selectedChildren.get(0) == this);
    }

    @Override
    public boolean isProtectedEnabled() {
        return false;
    }

    protected DesignableProject project() {
        return context.getProject();
    }

    @Override
    public void install(AbstractNavTreeNode newParent) {
        super.install(newParent);
        // This registration must pair with the removal in uninstall; otherwise a node dropped from
        // the tree would keep reacting to project changes and calling recreate.
        context.getProject().addProjectResourceListener(updateListener);
    }

    @Override
    protected void uninstall() {
        super.uninstall();
        context.getProject().removeProjectResourceListener(updateListener);
    }

    @Override
    public Icon getExpandedIcon() {
        return expandedIcon;
    }

    protected void addOverrideEnabledMenuItem(JPopupMenu menu) {
        // In most cases, the node is not inherited so the override optionset is disabled by default. It is possible for
        // resource subclasses to be inherited so the definition of this method is deferred to them
    }

    protected void addRevertMenuItem(JPopupMenu menu) {
        // In most cases, the node is not inherited so the revert button is disabled by default. It is possible for resource
        // subclasses to be inherited so the definition of this method is deferred to them
    }

    /**
     * Each batch handler uses findAny, so a batch with many matching operations still triggers at
     * most one recreate call.
     */
    private final ProjectResourceListener updateListener = new DesignerProjectResourceListener() {

        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            // recreate runs if any created resource sits directly inside this folder, as tested by
            // requiresRecreate.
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
            // Detects this node's own resource turning from a folder into a non-folder resource;
            // module folder paths are excluded from that check.
            Optional<ChangeOperation.ModifyResourceOperation> folderToResource = changes.stream()
                    .filter(op -> getResourceId().equals(op.getResourceId()))
                    .filter(op -> !op.getResource().isFolder() && !getResourcePath().isModuleFolder())
                    .findAny();

            if (folderToResource.isPresent()) {
                // This node can no longer stand for a folder, so the parent is recreated rather
                // than this node.
                getParent().recreate();
            } else {
                // Otherwise, a recreate happens only when a direct child now a folder is currently
                // shown by a non-folder node; a child folder that becomes a resource is caught by
                // that child's own listener through the branch above.
                changes.stream()
                        .filter(op -> {
                            if (requiresRecreate(op.getResourceId())) {
                                // Children are matched by resource name; a child with no current
                                // node does not count as having been a resource.
                                AbstractNavTreeNode child = findChild(op.getResource().getResourceName());
                                boolean wasResource = child != null && !(child instanceof FolderNode);
                                return wasResource && op.getResource().isFolder();
                            } else {
                                return false;
                            }
                        })
                        .findAny()
                        .ifPresent(op -> recreate());

            }
        }

    };

    protected void setName(String name) {
        super.setName(name);
        setText(name);
    }

    /**
     * True when the id's path is a direct child of this node's path and is not a module folder.
     * Example: with this node at a, an id at a/b matches, while a/b/c does not because its parent
     * is a/b.
     */
    private boolean requiresRecreate(ProjectResourceId id) {
        ResourcePath path = id.getResourcePath();
        return !path.isModuleFolder()
                && path.getParent().equals(resourcePath);
    }

    /**
     * A path the project cannot browse yields an empty child list rather than an error.
     */
    protected List<AbstractNavTreeNode> loadChildren() {
        ResourcePath path = getPath();
        Collection<ProjectResource> resources = project().browse(path).orElse(Collections.emptyList());
        List<AbstractNavTreeNode> children = new ArrayList<>(resources.size());
        // Sorting before forEachOrdered keeps the tree order folders-first, then by resource path.
        resources.stream().sorted(RESOURCE_COMPARATOR).forEachOrdered(r -> {
            try {
                // createChildNode may return null to leave a resource out; any exception is logged
                // and only that resource is skipped, so the rest still load.
                AbstractNavTreeNode node = createChildNode(r);
                if (node != null) {
                    children.add(node);
                }
            } catch (Exception e) {
                LogManager.getLogger(getClass()).error("Error creating child node.", e);
            }
        });

        return children;
    }

    /**
     * Called once per browsed resource, in sorted order; returning null hides that resource.
     */
    protected abstract AbstractNavTreeNode createChildNode(ProjectResource resource);

    protected ResourcePath getPath() {
        return resourcePath;
    }

    /**
     * Opens the create-resource dialog for a folder under parent, or under the type's root path
     * when parent is null, and selects the new folder in the parent node once it is created.
     */
    public static class NewFolderAction extends BaseAction {

        private static final String newName = BundleUtil.i18n("NavTree.NewFolderAction.DefaultNewFolderName");

        protected DesignerContext context;
        protected ResourceType resourceType;
        protected int scope;
        protected ProjectResource parent;
        protected AbstractResourceNavTreeNode parentNode;

        public NewFolderAction(DesignerContext context, ResourceType resourceType, int scope, ProjectResource parent, AbstractResourceNavTreeNode parentNode) {
            super("NavTree.NewFolderAction", VectorIcons.get("folder-new"));
            this.context = context;
            this.resourceType = resourceType;
            this.scope = scope;
            this.parent = parent;
            this.parentNode = parentNode;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // New resources are built with this action's application scope and marked as folders.
            CreateResourceDialog.CreateResourceDialogBuilder builder = CreateResourceDialog.newBuilder()
                    .setContext(context)
                    .setFolder(parent == null ? resourceType.rootPath() : parent.getResourcePath())
                    .setNoun("Folder")
                    .setDefaultName(newName)
                    .setResourceBuilder(resourceBuilder -> resourceBuilder.setApplicationScope(scope).setFolder(true));
            // Checked before the dialog is shown, so a subclass whose getParentNode returns null
            // fails with NullPointerException without opening the dialog.
            AbstractResourceNavTreeNode parentNode = Objects.requireNonNull(getParentNode());
            builder.setOnAfterCreated(child -> parentNode.selectChild(child))
                    .buildAndDisplay();
        }

        protected AbstractResourceNavTreeNode getParentNode() {
            return parentNode;
        }
    }

    public abstract static class FindReplaceAction extends PopupAction {

        protected FindReplaceAction(String bundleKey) {
            super(bundleKey, VectorIcons.get("find-replace"));
        }

        /**
         * Expands and selects the node, then recurses into each node it iterates over, so the
         * whole structure below is visited depth-first.
         */
        protected void expandAndAddToSelection(AbstractNavTreeNode nodes) {
            nodes.expand();
            nodes.select(true);
            for (AbstractNavTreeNode child : nodes) {
                expandAndAddToSelection(child);
            }
        }

    }

    /**
     * Orders folders before non-folders and otherwise compares resource paths. Example: folder z
     * against resource a gives -1, so z is listed first; two folders a and b fall back to path
     * order.
     */
    public static Comparator<ProjectResource> RESOURCE_COMPARATOR = (o1, o2) -> {
        if (o1.isFolder() == o2.isFolder()) {
            return o1.getResourcePath().compareTo(o2.getResourcePath());
        } else {
            // we got here because one is a folder and the other is not
            if (o1.isFolder()) {
                return -1;
            } else {
                return 1;
            }
        }
    };

    /**
     * Returns false if any dragged path equals or is an ancestor of the drop target, since
     * TreePath.isDescendant also accepts the same path, or if the target is the dragged node's
     * current parent; an empty list returns true. Example: dragging root/A/B onto root/A fails the
     * parent check, and onto root/A/B/C fails the descendant check.
     */
    protected boolean canPaste(List<TreePath> paths, TreePath droppedOn) {
        for (TreePath path : paths) {
            if (path.isDescendant(droppedOn) || path.getParentPath().getLastPathComponent() == droppedOn.getLastPathComponent()) {
                // dropping onto a child of the source or onto the source's own parent is not allowed
                return false;
            }
        }

        return true;
    }

    /**
     * Expects at least one selected child and uses only the first one as the drop target.
     */
    protected boolean pastingOnSelf(List<? extends AbstractNavTreeNode> selectedChildren, Transferable transferable) {
        AbstractNavTreeNode node = selectedChildren.get(0);
        List<TreePath> treePaths;
        try {
            //noinspection unchecked
            treePaths = (List<TreePath>) transferable.getTransferData(NavTreePanel.TREEPATH_FLAVOR);
        } catch (UnsupportedFlavorException | IOException e) {
            // A transferable without tree paths, or one that fails to read, is treated as not
            // pasting on self.
            return false;
        }

        // The target path is built from the tree model's path to root for the first selected node.
        return !canPaste(treePaths, new TreePath(model.getPathToRoot(node)));
    }

    public ResourceType getResourceType() {
        return resourceType;
    }
}
