/*
 * Base navigation tree node bound to one resource path in the designer's current project, reading
 * inherited, local, changed, restricted and overridable state from that project on demand.
 * Installing the node registers a resource listener, so edits to its path refresh the italic flag
 * and the cached restriction. Shared static popup actions (protect, override enabled, revert) and
 * a per-node export action work on the current selection and keep only its resource nodes.
 * setupEditActions syncs their check and enabled state to this node before addEditActions builds
 * the menu. Rename, override creation and child selection queue their tree updates on the event
 * thread.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.google.common.collect.Iterables;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tree.Badge;
import com.garvozo.ignition.client.util.gui.tree.BadgeFetcher;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourceNamingException;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.concurrency.DesignerResourceEditManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.DesignerProjectResourceListener;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractResourceNavTreeNode extends AbstractNavTreeNode {

    protected final @Nonnull DesignerContext context;
    protected final @Nonnull ResourcePath resourcePath;
    /**
     * Fixed at construction from the project name at that moment and the path; renameResource
     * receives this id.
     */
    protected final @Nonnull ProjectResourceId resourceId;

    // Icon that inheriting resources will use
    protected Icon inheritedIcon;
    /**
     * Lazily filled by isRestricted, where null means not yet read; onResourceModified overwrites
     * it with the modified resource's flag.
     */
    protected Boolean restricted;

    /**
     * Created and registered in install and removed in uninstall; null until the node is first
     * installed.
     */
    private ProjectResourceListener modificationListener;
    /**
     * Earlier path of a resource renamed through alterName, so that revert discards changes under
     * the old path as well as the new one.
     */
    private ResourcePath revertedResourcePath;

    /**
     * One shared instance for all nodes: applies the protect checkbox state to every resource node
     * in the selection, committing an open editor first. The checkbox is initialized after this
     * action but is read only when the action fires.
     */
    protected final static PopupAction protectedAction = new PopupAction("Actions.Protect",
                                                                         VectorIcons.get("lock")) {
        public void actionPerformed(ActionEvent evt) {
            if (selection != null) {
                AbstractResourceNavTreeNode.nodesToResources(selection).forEach(node -> {
                    node.commitIfOpen();
                    node.setProtected(protectedMenuItem.isSelected());
                });
            }
        }
    };

    /**
     * Its selected state is set from the resource in setupEditActions, and Swing toggles it before
     * firing the action that reads it.
     */
    protected final static JCheckBoxMenuItem protectedMenuItem = new JCheckBoxMenuItem(protectedAction);

    /**
     * Applies the override-enabled checkbox state to each selected resource node, committing open
     * editors first; modifyResourceIfLocal limits the change to local resources.
     */
    protected final static PopupAction overrideEnabledAction = new PopupAction("Actions.OverrideEnabled",
        VectorIcons.get("lock")) {
        public void actionPerformed(ActionEvent evt) {
            boolean enabled = overrideEnabledMenuItem.isSelected();

            if (selection != null) {
                AbstractResourceNavTreeNode.nodesToResources(selection).forEach(node -> {
                    node.commitIfOpen();
                    node.setOverrideEnabled(enabled);
                });
            }
        }

        // Calls to setEnabled have no effect, so this action keeps the enabled state it was
        // constructed with; addOverrideEnabledMenuItem decides whether it is shown.
        @Override
        public void setEnabled(boolean newValue) {
            // Do nothing
        }
    };
    protected final static JCheckBoxMenuItem overrideEnabledMenuItem = new JCheckBoxMenuItem(overrideEnabledAction);

    /**
     * Reverts only selected nodes that are changed and local and whose resource exists and is not
     * a folder; a node with no resource is dropped through orElse(false).
     */
    protected final static PopupAction revertAction = new PopupAction("Actions.RevertResource",
                                                                      VectorIcons.get("undo")) {
        public void actionPerformed(ActionEvent evt) {
            if (selection != null) {

                List<AbstractResourceNavTreeNode> nodes = AbstractResourceNavTreeNode.nodesToResources(selection)
                    .filter(AbstractResourceNavTreeNode::isChanged)
                    .filter(AbstractResourceNavTreeNode::isLocal)
                    // Don't include folders
                    .filter(node -> node.getProjectResource().map(r -> !r.isFolder()).orElse(false))
                    .collect(Collectors.toList());

                // An empty filtered list, for example a selection of folders only, returns without
                // asking for confirmation.
                if (nodes.isEmpty()) {
                    // Nothing to do
                } else {

                    Boolean confirm = ErrorUtil.showConfirm(BundleUtil.i18n("Actions.RevertResource.Confirm.Message"),
                        BundleUtil.i18n("Actions.RevertResource.Confirm.Title"));
                    // A null answer is treated the same as false, as a cancel.
                    if (Boolean.TRUE.equals(confirm)) {
                        nodes.forEach(AbstractResourceNavTreeNode::revert);
                    }
                }
            }
        }
    };
    /**
     * Added to the menu only when this node is changed, see addRevertMenuItem.
     */
    protected final static JMenuItem revertMenuItem = new JMenuItem(revertAction);

    /**
     * Badge instances are static and shared by every node, so the tooltip on USER is rewritten on
     * each render with the current first user.
     */
    private static final Badge CONCURRENT_USERS = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.CONCURRENT_USERS);
    private static final Badge USER = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.USER);
    private static final Badge UPDATE_CONFLICT = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.UPDATE_CONFLICT);

    /**
     * The project must already be available here, because the id is built from its name.
     */
    protected AbstractResourceNavTreeNode(@Nonnull DesignerContext context, @Nonnull ResourcePath path) {
        super();

        this.context = context;
        this.resourcePath = path;
        this.resourceId = new ProjectResourceId(getProject().getName(), path);

    }

    @Override
    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        addConcurrentUsersBadges(renderer, selected);
    }

    /**
     * One editing session shows USER with that user's name in its tooltip, two or more show
     * CONCURRENT_USERS, and zero shows neither; for example a count of 3 adds only the concurrent
     * badge. The conflict badge is added independently. The selected flag goes to the renderer as
     * its top-position argument.
     */
    protected void addConcurrentUsersBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        DesignerResourceEditManager resourceEditManager = context.getResourceEditManager();
        int userCount = resourceEditManager.getSessionCount(resourcePath);
        if (userCount == 1) {
            USER.setTooltip(BundleUtil.i18n("NavTree.Badge.SingleUser", resourceEditManager.getFirstUser(resourcePath)));
            renderer.addBadge(USER, selected);
        } else if (userCount > 0) {
            renderer.addBadge(CONCURRENT_USERS, selected);
        }

        boolean containsConflict = resourceEditManager.hasConflict(resourcePath);
        if (containsConflict) {
            renderer.addBadge(UPDATE_CONFLICT, selected);
        }
    }

    /**
     * Looked up afresh in the current project on each call; empty when no resource exists at this
     * path.
     */
    public Optional<ProjectResource> getProjectResource() {
        return getProject().getResource(resourcePath);
    }

    public @Nonnull
    ProjectResourceId getResourceId() {
        return resourceId;
    }

    public @Nonnull
    ResourcePath getResourcePath() {
        return resourcePath;
    }

    /**
     * Path that revert also discards; alterName sets it on the renamed node.
     */
    public void setRevertedResourcePath(ResourcePath resourcePath) {
        revertedResourcePath = resourcePath;
    }

    /**
     * With assertions disabled a null project is returned unchanged and then dereferenced by the
     * caller.
     */
    private DesignableProject getProject() {
        DesignableProject project = context.getProject();
        assert project != null;
        return project;
    }

    /**
     * Any exception from the modification is shown in an error dialog with its message instead of
     * propagating.
     */
    public void setProtected(boolean prot) {
        try {
            getProject().modifyResourceIfLocal(resourcePath, (builder) -> builder.setRestricted(prot));
        } catch (Exception ex) {
            ErrorUtil.showError(ex.getMessage());
        }
    }

    /**
     * Only ResourceNotFoundException is caught and shown; runtime exceptions still reach the
     * caller.
     */
    public void setOverrideEnabled(boolean enabled) {
        try {
            getProject().modifyResourceIfLocal(resourcePath, builder -> builder.setOverridable(enabled));
        } catch (ResourceNotFoundException e) {
            ErrorUtil.showError(e);
        }
    }

    /**
     * Registers the listener after the superclass install, so edits to this path update the node
     * while it is in the tree.
     */
    @Override
    public void install(AbstractNavTreeNode parent) {
        super.install(parent);

        modificationListener = new ModifiedListener();
        getProject().addProjectResourceListener(modificationListener);
    }

    /**
     * The null check covers a node that is uninstalled without ever having been installed.
     */
    @Override
    protected void uninstall() {
        super.uninstall();
        if (modificationListener != null) {
            getProject().removeProjectResourceListener(modificationListener);
        }
    }

    /**
     * @return Whether this resource is overridable or not.
     */
    public boolean isOverrideEnabled() {
        // A missing resource counts as overridable.
        return getProjectResource().map(ProjectResource::isOverridable).orElse(true);
    }

    /**
     * @return true if resource protection may be edited in this designer
     */
    protected boolean isProtectedEnabled() {
        return context.canEditResourceProtection();
    }

    /**
     * alterName calls isValidName directly and does not go through this method.
     */
    protected boolean isValid(String name) {
        return isValidName(name);
    }

    /**
     * @return true if resource is inherited from a parent project
     */
    public boolean isInherited() {
        return getProject().isInherited(resourcePath);
    }

    public boolean isOverridden() {
        return getProject().isOverridden(resourcePath);
    }

    /**
     * Non-resource nodes are ignored, so an empty list, or a list with no resource nodes, gives
     * false.
     */
    private static boolean inherited(List<AbstractNavTreeNode> nodes) {
        return nodesToResources(nodes).anyMatch(AbstractResourceNavTreeNode::isInherited);
    }

    /**
     * True when any selected path is a module folder or a resource-type folder; delete and copy
     * refuse both.
     */
    private static boolean moduleRoot(List<AbstractNavTreeNode> nodes) {
        return nodesToResources(nodes)
            .map(AbstractResourceNavTreeNode::getResourcePath)
            .anyMatch(resourcePath -> resourcePath.isModuleFolder() || resourcePath.isResourceTypeFolder());
    }

    /**
     * Nodes without a resource are skipped by flatMap. This reads the project and does not use the
     * cached restricted field.
     */
    private static boolean restricted(List<AbstractNavTreeNode> nodes) {
        return nodesToResources(nodes)
            .map(AbstractResourceNavTreeNode::getProjectResource)
            .flatMap(Optional::stream)
            .anyMatch(ProjectResource::isRestricted);
    }

    /**
     * Keeps only resource nodes, in list order, which lets the shared actions ignore other node
     * types in a mixed selection.
     */
    @NotNull
    private static Stream<AbstractResourceNavTreeNode> nodesToResources(List<AbstractNavTreeNode> nodes) {
        return nodes
            .stream()
            .filter(n -> n instanceof AbstractResourceNavTreeNode)
            .map(n -> (AbstractResourceNavTreeNode) n);
    }

    /**
     * @return true if this resource exists in the local project
     */
    public boolean isLocal() {
        return getProject().isLocal(resourcePath);
    }

    /**
     * @return true if this resource has been modified(edited, created, or deleted)
     */
    public boolean isChanged() {
        return getProject().isChanged(resourcePath);
    }

    @Override
    public boolean isEditable() {
        // Inherited or restricted nodes are read-only; isRestricted may answer from its cache.
        return !(isInherited() || isRestricted());
    }

    /**
     * @return true if resource is currently open for editing
     */
    protected boolean isOpen() {
        // Returns false by default, so onDoubleClick always goes on to its protection checks and
        // alterName never reopens the renamed node.
        return false;
    }

    /**
     * Executes the action to actually open the resource for editing.
     */
    protected void open() {
        // do nothing
    }

    /**
     * if the resource is open, commit all changes to the local project
     */
    public void commitIfOpen() {
    }

    /**
     * Reverts this resource to its committed version.
     */
    public void revert() {
        // Discards changes at the current path first. After renaming A to B through alterName,
        // reverting B also discards changes at A.
        getProject().discardChanges(getResourcePath());

        // This is intended to support revert after name change
        if (revertedResourcePath != null && !getResourcePath().equals(revertedResourcePath)) {
            getProject().discardChanges(revertedResourcePath);
        }
    }

    /**
     * Just open this resource for editing.
     */
    @Override
    public void onDoubleClick() {
        // A restricted resource opens only if this designer may edit protection and the dialog
        // choice clears the restriction; an unrestricted resource opens unless it is inherited.
        if (!isOpen()) {
            Optional<ProjectResource> resource = getProjectResource();
            boolean resourceProtected = resource.map(ProjectResource::isRestricted).orElse(false);
            if (resourceProtected) {
                if (!isProtectedEnabled()) {
                    ErrorUtil.showError(BundleUtil.get().getString("Permissions.ResourceCommitWarning"));
                } else {
                    if (resource.map(this::giveResourceProtectionOption).orElse(false)) {
                        open();
                    }
                }
            } else if (!isInherited()) {
                open();
            }
        }
    }

    /**
     * Choice 0 clears the restriction with modifyResource and returns true. Any other choice, or a
     * resource that can no longer be found, returns false.
     */
    private boolean giveResourceProtectionOption(ProjectResource resource) {
        int choice = ProtectResourceOptionDialog.getInstance().showOptionDialog();
        if (choice == 0) {
            try {
                getProject().modifyResource(resource.getResourcePath(), b -> b.setRestricted(false));
                return true;
            } catch (ResourceNotFoundException e1) {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onEdit(String newTextValue) {
        alterName(newTextValue);
    }

    /**
     * Invalid names are rejected with a message before the project is touched. The rename runs at
     * once, but the replacement child is looked up in a task queued with invokeLater. There it is
     * expanded and, if this node was open, opened in a further queued task. The new node is given
     * this node's path to revert, or the older one already recorded, so after renaming A to B and
     * then B to C it still points back to A.
     */
    protected boolean alterName(String newTextValue) {
        if (!isValidName(newTextValue)) {
            ErrorUtil.showError(getInvalidNameErrorMessage(newTextValue));
            return false;
        }

        try {
            // Captured before the rename because the queued task uses them afterwards.
            AbstractNavTreeNode parent = getParent();
            boolean wasOpen = isOpen();
            // Committing first means the rename includes the unsaved changes of an open editor.
            commitIfOpen();
            debug("alterName -> structuredRename");
            getProject().renameResource(resourceId, newTextValue);

            EventQueue.invokeLater(() -> {
                if (parent != null) {
                    AbstractNavTreeNode newMe = parent.findChild(newTextValue);

                    if (newMe instanceof AbstractResourceNavTreeNode) {
                        if (wasOpen) {
                            newMe.expand();
                            EventQueue.invokeLater(((AbstractResourceNavTreeNode) newMe)::open);
                        }
                        if (revertedResourcePath == null) {
                            ((AbstractResourceNavTreeNode) newMe).setRevertedResourcePath(getResourcePath());
                        } else {
                            // Rename after revert pending
                            ((AbstractResourceNavTreeNode) newMe).setRevertedResourcePath(revertedResourcePath);

                        }
                    }
                }
            });

            return true;

        } catch (ResourceNamingException ex) {
            ErrorUtil.showError(ex.getMessage());
            return false;
        }
    }

    protected String getInvalidNameErrorMessage(String attemptedName) {
        return BundleUtil.get().getString("NavTree.InvalidName", attemptedName);
    }

    /**
     * Creates a local copy of an inherited resource under this project's name, with the
     * restriction cleared; a path that may not be overridden only shows a warning. After creation
     * it expands the parent, then opens and refreshes this node on the event queue. Any creation
     * failure is shown as an error.
     */
    protected Action overrideAction = new BaseAction("NavTree.Actions.OverrideResource", VectorIcons.get("edit")) {
        @Override
        public void actionPerformed(ActionEvent ignored) {
            if (!getProject().isOverridable(resourcePath)) {
                ErrorUtil.showWarning(BundleUtil.i18n("NavTree.Actions.OverrideNotAllowed"));
                return;
            }

            getProjectResource().ifPresent(r -> {
                DesignableProject project = getProject();
                try {
                    project.createResource(r.copy(b -> b.setProjectName(project.getName())
                        .setRestricted(false)));

                    EventQueue.invokeLater(() -> {
                        // User has to expand this node to see the resource, so let's just do it!
                        AbstractNavTreeNode parent = getParent();
                        if (parent != null)
                            parent.expand();

                        // try to open it
                        open();
                        refresh();
                    });
                } catch (Exception err) {
                    ErrorUtil.showError(err);
                }
            });
        }
    };

    /**
     * Collects leaf resource paths from every selected resource node and passes them to
     * context.exportResources.
     */
    protected final PopupAction exportAction = new PopupAction(
        "Actions.ExportResource",
        VectorIcons.get("export")
    ) {

        @Override
        public void actionPerformed(ActionEvent e) {
            if (selection != null) {
                List<ResourcePath> ids = new ArrayList<>();
                nodesToResources(selection)
                    .flatMap(node -> node.getProjectResource().stream())
                    .forEach(resource -> addResourcesDeep(ids, resource));

                context.exportResources(ids);
            }
        }

        // Recurses into folders through browse, so a folder adds its descendants but not itself. A
        // folder holding one file and a subfolder with two files yields three paths. A folder that
        // browse returns nothing for adds nothing.
        void addResourcesDeep(List<ResourcePath> list, ProjectResource resource) {
            if (resource.isFolder()) {
                getProject().browse(resource.getResourcePath())
                    .ifPresent(resources -> resources.forEach(r -> addResourcesDeep(list, r)));
            } else {
                list.add(resource.getResourcePath());
            }
        }

        // Enabled only for a non-empty selection made up entirely of resource nodes, so a mixed
        // selection disables export. setupEditActions also calls setEnabled(true) on it.
        @Override
        public void setSelection(@Nonnull AbstractNavTreeNode source,
                                 @Nullable AbstractNavTreeNode actionHandler,
                                 @Nullable List<AbstractNavTreeNode> selection) {
            this.selection = selection;
            this.setEnabled(selection != null && !selection.isEmpty() && selection.stream().allMatch(n -> n instanceof AbstractResourceNavTreeNode));
        }
    };

    @Override
    protected Iterable<PopupAction> getPopupActions() {
        // Appends the four resource popup actions after the superclass ones; overrideAction is not
        // among them.
        return Iterables.concat(
            super.getPopupActions(),
            List.of(protectedAction, overrideEnabledAction, revertAction, exportAction)
        );
    }

    /**
     * Sets the shared static actions and checkboxes from this node. Protect is enabled by designer
     * permission. A missing resource shows as unprotected and overridable. Revert needs the node
     * to be both changed and local. Because these objects are shared, their state is whatever the
     * most recent call set.
     */
    @Override
    protected void setupEditActions(TreePath[] paths, List<AbstractNavTreeNode> selection) {
        super.setupEditActions(paths, selection);
        protectedAction.setEnabled(isProtectedEnabled());
        protectedMenuItem.setSelected(getProjectResource().map(ProjectResource::isRestricted).orElse(false));
        overrideEnabledMenuItem.setSelected(getProjectResource().map(ProjectResource::isOverridable).orElse(true));
        revertAction.setEnabled(isChanged() && isLocal());
        exportAction.setEnabled(true);

        // Override applies only to an inherited resource that the project allows to be overridden.
        overrideAction.setEnabled(isInherited() && getProject().isOverridable(resourcePath));
    }

    @Override
    protected void addEditActions(JPopupMenu menu) {

        // Inherited nodes get only override, plus copy path for non-singleton resources. Local
        // nodes get the superclass edit actions, then revert, export, override-enabled and
        // protect, each gated by its own add method.
        if (isInherited()) {
            menu.add(overrideAction);
            if (getProjectResource().map(resource -> !resource.isSingletonResource()).orElse(false)) {
                menu.add(copyPathAction);
            }
        } else {
            super.addEditActions(menu);
            menu.addSeparator();
            addRevertMenuItem(menu);
            addExportMenuItem(menu);
            addOverrideEnabledMenuItem(menu);
            addProtectMenuItem(menu);
        }
    }

    /**
     * This method can be overridden to override the default logic in a subclass.
     */
    protected void addExportMenuItem(JPopupMenu menu) {
        menu.add(exportAction);
    }

    /**
     * This method can be overridden to override the default logic in a subclass.
     */
    protected void addRevertMenuItem(JPopupMenu menu) {
        if (isChanged()) {
            menu.add(revertMenuItem);
        }
    }

    /**
     * This method can be overridden to override the default logic in a subclass.
     */
    protected void addProtectMenuItem(JPopupMenu menu) {
        if (isProtectedEnabled()) {
            menu.add(protectedMenuItem);
        }
    }

    /**
     * This method can be overridden to override the default logic in a subclass.
     */
    protected void addOverrideEnabledMenuItem(JPopupMenu menu) {
        // The override-enabled checkbox appears only when the project manifest is inheritable.
        if (getProject().getManifest().isInheritable()) {
            menu.add(overrideEnabledMenuItem);
        }
    }

    @Override
    public Icon getIcon() {
        // Inherited nodes show a grayed copy of an ImageIcon, built once from the icon at that
        // time and then cached. Other icon types are shown unchanged.
        if (isInherited()) {
            if (inheritedIcon == null) {
                inheritedIcon = (icon instanceof ImageIcon) ?
                    new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon) icon).getImage())) :
                    icon;
            }
            return inheritedIcon;
        } else {
            return super.getIcon();
        }
    }

    @Override
    public boolean isRestricted() {
        // Read from the project once, then served from the cache until onResourceModified replaces
        // it; a missing resource counts as unrestricted.
        if (restricted == null) {
            restricted = getProjectResource()
                .map(ProjectResource::isRestricted)
                .orElse(false);
        }

        return restricted;
    }

    public void selectChild(ResourcePath... ids) {
        // Queued through EDTUtil with a 100 argument. It walks the nodes this node iterates over,
        // expands the first resource node whose path was requested and calls select(false) on it,
        // then select(true) on each later match. Duplicate paths collapse in the set, and
        // unmatched paths are ignored.
        EDTUtil.invokeLater(() -> {
            Set<ResourcePath> idSet = new HashSet<>(Arrays.asList(ids));
            boolean first = true;
            for (AbstractNavTreeNode node : this) {
                if (node instanceof AbstractResourceNavTreeNode) {
                    AbstractResourceNavTreeNode recNode = (AbstractResourceNavTreeNode) node;
                    ResourcePath id = recNode.getResourcePath();
                    if (idSet.contains(id)) {
                        if (first) {
                            node.expand();
                        }
                        node.select(!first);
                        first = false;
                    }
                }
            }
        }, 100);
    }

    public Collection<ResourcePath> gatherChildrenIds(Project project) {
        // With a resource, its leaf paths are collected through gather. Without one, the children
        // are loaded by checkChildren and each resource child is recursed into, so the result
        // holds the leaves of everything beneath.
        ProjectResource resource = getProjectResource().orElse(null);

        List<ResourcePath> ids = new ArrayList<>();
        if (resource != null) {
            gather(project, ids, resource);
        } else {
            checkChildren();
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof AbstractResourceNavTreeNode) {
                    AbstractResourceNavTreeNode node = (AbstractResourceNavTreeNode) getChildAt(i);
                    assert node != null;
                    ids.addAll(node.gatherChildrenIds(project));
                }
            }
        }
        return ids;
    }

    @Override
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        // Refused if any selected resource is inherited, is a module or type root folder, or is
        // restricted. Non-resource nodes don't block it, and an empty selection allows it.
        return !inherited(selectedChildren)
            && !moduleRoot(selectedChildren)
            && !restricted(selectedChildren);
    }

    @Override
    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        // The same three checks as canDelete, so both always agree.
        return !moduleRoot(selectedChildren) && !restricted(selectedChildren) && !inherited(selectedChildren);
    }

    /**
     * Same recursive leaf collection as the export action, but it browses the given project rather
     * than the current one.
     */
    private void gather(Project project, Collection<ResourcePath> ids, ProjectResource resource) {

        if (resource.isFolder()) {
            project.browse(resource.getResourcePath())
                .ifPresent(resources -> resources.forEach(r -> gather(project, ids, r)));
        } else {
            ids.add(resource.getResourcePath());
        }
    }

    protected void onResourceModified(ProjectResource resource) {
        // fires when a resource that this node represents has been modified
        setItalic(isChanged());
        // Taken straight from the modified resource, so isRestricted does not need to reread the
        // project.
        restricted = resource.isRestricted();
    }

    /**
     * Inner class so it can reach this node's path and state. Create and delete events are
     * ignored; only modifications to this exact path, and project pushes, update the node.
     */
    private class ModifiedListener implements DesignerProjectResourceListener {

        public void resourcesCreated(String projectName,
                                     java.util.List<ChangeOperation.CreateResourceOperation> resources) {
            return;
        }

        /**
         * Only the first operation in a batch that matches this path is applied.
         */
        public void resourcesModified(String projectName,
                                      java.util.List<ChangeOperation.ModifyResourceOperation> resources) {
            // Get the first resource in the list whose resourceId matches this node
            resources.stream()
                .filter(op -> resourcePath.equals(op.getResourceId().getResourcePath()))
                .findFirst()
                .ifPresent(r -> onResourceModified(r.getResource()));
        }

        public void resourcesDeleted(String projectName,
                                     java.util.List<ChangeOperation.DeleteResourceOperation> signatures) {
            return;
        }

        @Override
        public void onAfterProjectPush() {
            // make sure the italic state is correct
            setItalic(isChanged());
        }
    }
}
