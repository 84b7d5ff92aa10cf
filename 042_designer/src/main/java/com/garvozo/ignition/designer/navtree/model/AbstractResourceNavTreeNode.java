/*
 * Base for project-browser tree nodes backed by a project resource, combining badge rendering,
 * renaming and context-menu behavior. Each node holds its path and a ResourceId built at
 * construction, and asks the designer project on demand whether the resource is inherited,
 * overridden, local, changed or restricted. install registers a listener so that later
 * modifications of the same path refresh the italic style, the cached restriction flag and the
 * display; uninstall removes that listener. Menus are built in two steps: setupEditActions sets
 * enabled and checkbox states, then addEditActions chooses which items appear. Most menu actions
 * are static and shared by all nodes, so they act on the selection handed to them rather than on
 * one node.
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
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourceNamingException;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.gui.MultiLineStringUtil;
import com.garvozo.ignition.designer.concurrency.DesignerResourceEditManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.DesignerProjectResourceListener;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An abstract class for nodes in the nav tree that represent nodes in localscope.project. This class handles common
 * functionality, such as edit actions, overridden functionality, and badges.
 */
public abstract class AbstractResourceNavTreeNode extends AbstractNavTreeNode {
    /**
     * Supplies the project, the edit manager for concurrent sessions, and the documentation and
     * export services.
     */
    protected final @NonNull DesignerContext context;
    protected final @NonNull ResourcePath resourcePath;
    protected final @NonNull ResourceId resourceId;
    protected Icon inheritedIcon;
    /**
     * Cached restriction flag, where null means not yet read. isRestricted fills it from the
     * resource (false if missing), and onResourceModified overwrites it, so it reflects the last
     * modification event rather than a fresh lookup.
     */
    protected Boolean restricted;
    /**
     * Created in install and removed in uninstall; it stays null if the node was never installed,
     * which uninstall checks for.
     */
    private ResourceListener modificationListener;
    /**
     * A path this node's resource had before a rename, so that revert can discard changes at both
     * paths. alterName sets it on the node that replaces the renamed one.
     */
    private ResourcePath revertedResourcePath;

    /**
     * Badges are fetched once and shared by all nodes; USER and NOTES are derived per render with
     * their own tooltip instead of being changed in place.
     */
    private static final Badge CONCURRENT_USERS = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.CONCURRENT_USERS);
    private static final Badge USER = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.USER);
    private static final Badge UPDATE_CONFLICT = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.UPDATE_CONFLICT);
    private static final Badge NOTES = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.NOTES);
    private static final Badge RESOURCE_OVERRIDDEN_BADGE =
        BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.RESOURCE_OVERRIDDEN);

    /**
     * Same as the three-argument form with isModuleNode set to false.
     */
    protected AbstractResourceNavTreeNode(@NonNull DesignerContext context, @NonNull ResourcePath path) {
        this(context, path, false);
    }

    protected AbstractResourceNavTreeNode(
        @NonNull DesignerContext context,
        @NonNull ResourcePath path,
        boolean isModuleNode
    ) {
        super(isModuleNode);
        this.context = context;
        this.resourcePath = path;

        // The id pairs the current project name with the path, so the project must already be
        // available from the context when any node is built; renames go through this id.
        this.resourceId = new ResourceId(getProject().getName(), path);
    }

    @Override
    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        // This order is the order in which the badges are added to the renderer for this cell.
        addConcurrentUsersBadges(renderer, selected);
        addNotesBadge(renderer, selected);
        addOverriddenBadge(renderer, selected);
        addInheritedBadge(renderer, selected);
    }

    protected void addConcurrentUsersBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        // Add Concurrent edits badge
        DesignerResourceEditManager resourceEditManager = context.getResourceEditManager();
        // The session count for this path picks the badge: 1 shows the single-user badge naming
        // that user, 2 or more shows the generic concurrent badge, and 0 shows none. For example,
        // a count of 3 adds only CONCURRENT_USERS.
        int userCount = resourceEditManager.getSessionCount(getResourcePath());

        if (userCount == 1) {
            String tooltip = BundleUtil.i18n("NavTree.Badge.SingleUser", resourceEditManager.getFirstUser(getResourcePath()));
            // derive gives a copy carrying this tooltip, so the shared USER badge keeps its own
            // tooltip.
            Badge badge = USER.derive(tooltip);
            renderer.addBadge(badge, selected);
        } else if (userCount > 0) {
            renderer.addBadge(CONCURRENT_USERS, selected);
        }

        // Toggle changed conflict badge
        boolean containsConflict = resourceEditManager.hasConflict(getResourcePath());

        if (containsConflict) {
            renderer.addBadge(UPDATE_CONFLICT, selected);
        }
    }

    protected void addNotesBadge(BadgeTreeCellRenderer renderer, boolean selected) {
        // A missing resource or empty documentation adds no badge. For example, "a\nb" becomes
        // "a<br>b", is then cut into fixed-length lines joined with <br>, and is prefixed with
        // <html> so the tooltip renders the breaks.
        getProjectResource()
            .map(Resource::getDocumentation)
            .filter(Predicate.not(String::isEmpty))
            .ifPresent(documentation -> {
                // If the documentation has newlines, they must be converted to html line breaks in order for them to appear
                String newLines = documentation.replace("\n", "<br>");
                // Once those line breaks have been converted, break up the documentation into
                // fixed length lines for better tooltip appearance
                String split = String.join("<br>", MultiLineStringUtil.toMultiLineStringFormat(newLines, false));
                // Since we split the lines ourselves, we don't need to wrap the tooltips, but still need to wrap in html so that line
                // breaks are rendered
                String tooltip = "<html>" + split;
                renderer.addBadge(NOTES.derive(tooltip), selected);
            });
    }

    /**
     * Looks the resource up on every call, so the result follows the project's current state; it
     * is empty when the project has no resource at this path.
     */
    public Optional<Resource> getProjectResource() {
        return getProject().getResource(getResourcePath());
    }

    @NonNull
    public ResourceId getResourceId() {
        return resourceId;
    }

    @NonNull
    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    /**
     * Only records the path; revert is what uses it.
     */
    public void setRevertedResourcePath(ResourcePath resourcePath) {
        revertedResourcePath = resourcePath;
    }

    private DesignableProject getProject() {
        // The assert only checks when assertions are enabled.
        DesignableProject project = context.getProject();
        assert project != null;
        return project;
    }
    /**
     * Any exception is shown as an error dialog instead of reaching the caller.
     */
    public void setProtected(boolean prot) {
        try {
            getProject().modifyResourceIfLocal(getResourcePath(), builder -> builder.setRestricted(prot));
        } catch (Exception ex) {
            ErrorUtil.showError(ex.getMessage());
        }
    }
    /**
     * Only ResourceNotFoundException is caught and shown; other exceptions pass to the caller.
     */
    public void setOverrideEnabled(boolean enabled) {
        try {
            getProject().modifyResourceIfLocal(getResourcePath(), builder -> builder.setOverridable(enabled));
        } catch (ResourceNotFoundException e) {
            ErrorUtil.showError(e);
        }
    }
    @Override
    public void install(AbstractNavTreeNode parent) {
        // The listener is added after the parent's install, so it starts only once the node is
        // attached.
        super.install(parent);
        modificationListener = new ModifiedListener();
        getProject().addResourceListener(modificationListener);
    }

    @Override
    protected void uninstall() {
        super.uninstall();
        if (modificationListener != null) {
            // Removes the listener that install registered, so a detached node stops reacting to
            // project changes.
            getProject().removeResourceListener(modificationListener);
        }
    }
    /**
     * Determine if the resource may be overridden in downstream projects.
     * @return {@code true} if the resource is overridable or not found, {@code false} otherwise.
     */
    public boolean isOverrideEnabled() {
        // A missing resource counts as overridable, which matches the default used for the
        // checkbox in setupEditActions.
        return getProjectResource().map(Resource::isOverridable).orElse(true);
    }

    protected boolean isProtectedEnabled() {
        return context.canEditResourceProtection();
    }

    /**
     * Determines if a requested name is valid
     *
     * @param name The requested name
     * @return {@code false} if the name contains any invalid characters, {@code true} otherwise
     */
    protected boolean isValid(String name) {
        // Delegates to isValidName, so subclasses can change the rule without changing callers.
        return isValidName(name);
    }

    /**
     * Determines if this resource is inherited from a parent scope.
     * @return {@code true} if this resource's parent Resource is not in localscope.project? {@code false} if it is in
     * localscope.project
     */
    public boolean isInherited() {
        // Module nodes are never reported as inherited, so they never get the inherited badge or
        // the inherited-only menu.
        if (isModuleNode()) {
            return false;
        }

        return getProject().isInherited(getResourcePath());
    }

    public boolean isOverridden() {
        return getProject().isOverridden(getResourcePath());
    }

    /**
     * A null selection counts as having no overridden nodes; these list helpers ignore nodes that
     * are not resource nodes.
     */
    protected static boolean overridden(List<AbstractNavTreeNode> nodes) {
        if (nodes == null) {
            return false;
        }

        return nodesToResources(nodes)
            .anyMatch(AbstractResourceNavTreeNode::isOverridden);
    }

    /**
     * True if at least one resource node in the list is not inherited.
     */
    protected static boolean notInherited(List<AbstractNavTreeNode> nodes) {
        return nodesToResources(nodes)
            .anyMatch(n -> !n.isInherited());
    }

    protected static boolean inherited(List<AbstractNavTreeNode> nodes) {
        return nodesToResources(nodes)
            .anyMatch(AbstractResourceNavTreeNode::isInherited);
    }

    /**
     * True if any selected node sits at a module folder or resource-type folder path; canCopy and
     * canDelete use this to block those structural nodes.
     */
    private static boolean moduleRoot(List<AbstractNavTreeNode> nodes) {
        return nodesToResources(nodes)
            .map(AbstractResourceNavTreeNode::getResourcePath)
            .anyMatch(resourcePath ->
                resourcePath.isModuleFolder() || resourcePath.isResourceTypeFolder()
            );
    }

    /**
     * Nodes without a resource are skipped, so only existing restricted resources count.
     */
    private static boolean restricted(List<AbstractNavTreeNode> nodes) {
        return nodesToResources(nodes)
            .map(AbstractResourceNavTreeNode::getProjectResource)
            .flatMap(Optional::stream)
            .anyMatch(Resource::isRestricted);
    }

    /**
     * Filters out nodes that are not resource nodes and casts the rest; the list itself must not
     * be null.
     */
    private static @NonNull Stream<AbstractResourceNavTreeNode> nodesToResources(List<AbstractNavTreeNode> nodes) {
        return nodes.stream()
            .filter(n -> n instanceof AbstractResourceNavTreeNode)
            .map(n -> (AbstractResourceNavTreeNode) n);
    }

    /**
     * Determines if this resource exists in our local project (defined by localscope.project)
     *
     * @return {@code true} if this resource is in our local project's resources, {@code false} if it is defined in
     * an upstream project.
     */
    public boolean isLocal() {
        return getProject().isLocal(getResourcePath());
    }

    public boolean isChanged() {
        return getProject().isChanged(getResourcePath());
    }

    /**
     * Determine if this resource is an editable node. No nodes that are inherited or read-only are editable.
     * @return {@code true} if this node is not inherited, not restricted and not a top level node
     */
    @Override
    public boolean isEditable() {
        // All three conditions must hold; for example, a local, unrestricted top-level node is
        // still not editable.
        return !isInherited() &&
            !isRestricted() &&
            !isTopLevelNode();
    }

    /**
     * Return {@code true} if this node is currently open in an editor. Used by actions to decide whether to block before
     * operating, etc...
     */
    protected boolean isOpen() { return false; }

    /**
     * Effectively a request to open the resource tab
     */
    protected void open() { }

    /**
     * Hook for subclasses that keep open editors; in this class it does nothing. Actions call it
     * before changing or renaming a resource so that pending editor state is saved first.
     */
    public void commitIfOpen() { }

    /**
     * Discards local changes to this resource.
     */
    public void revert() {
        // The current path is always discarded, and the second call covers a rename. For example,
        // after renaming A to B, revert on B discards B and then A.
        getProject().discardChanges(getResourcePath());
        //if this node has just been renamed, discard changes on old path as well
        if (revertedResourcePath != null && !getResourcePath().equals(revertedResourcePath)) {
            getProject().discardChanges(revertedResourcePath);
        }
    }

    public void editDocumentation() {
        // Does nothing if the resource does not exist.
        getProjectResource().ifPresent(context::editResourceDocs);
    }

    @Override
    public void onDoubleClick() {
        // A node that is already open is left alone, and an inherited node never opens from a
        // double-click.
        if (!isOpen()) {
            if (isInherited()) return;

            if (ResourceWorkspace.shouldOpen(getResourcePath(), context)) {
                open();
            }
        }
    }


    @Override
    public void onEdit(String newTextValue) {
        // The result is ignored here because alterName reports failures to the user itself.
        alterName(newTextValue);
    }

    protected boolean alterName(String newTextValue) {
        // An invalid name is rejected before anything is committed or renamed.
        if (!isValidName(newTextValue)) {
            ErrorUtil.showError(getInvalidNameErrorMessage(newTextValue));
            return false;
        }

        try {
            // parent and wasOpen are read before the rename so that the later step can find and
            // reopen the replacement node.
            AbstractNavTreeNode parent = getParent();
            boolean wasOpen = isOpen();
            // Pending editor changes are saved first so the rename works on current content.
            commitIfOpen();

            debug("alterName -> structuredRename");
            getProject().renameResource(resourceId, newTextValue);

            //reopen the renamed node if it was open
            EventQueue.invokeLater(() -> {
                // Deferred to a later event-queue turn so the tree can reflect the rename before
                // findChild looks up the new name; nothing happens when there is no parent.
                if (parent == null) return;

                    AbstractNavTreeNode newMe = parent.findChild(newTextValue);

                    if (newMe instanceof AbstractResourceNavTreeNode) {
                        if (wasOpen) {
                            newMe.expand();
                            // Opening is deferred once more so that it runs after the expand.
                            EventQueue.invokeLater(((AbstractResourceNavTreeNode) newMe)::open);
                        }
                        //if this node has previously been renamed after a revert, propagate reverted path to renamed node
                        //so that discardChanges will be called on both old names on next revert
                        if (revertedResourcePath == null) {
                            ((AbstractResourceNavTreeNode) newMe).setRevertedResourcePath(getResourcePath());
                        } else {
                            ((AbstractResourceNavTreeNode) newMe).setRevertedResourcePath(revertedResourcePath);
                        }
                    }
            });
            // True means the rename request went through; the reopen work runs later.
            return true;
        } catch (ResourceNamingException ex) {
            ErrorUtil.showError(ex.getMessage());
            return false;
        }
    }

    protected String getInvalidNameErrorMessage(String attemptedName) {
        // The message comes from the resource bundle, with the attempted name as its argument.
        return BundleUtil.get().getString("NavTree.InvalidName", attemptedName);
    }

    /**
     * Action that overrides an inherited resource in the local project by running {@link #override()}.
     */
    protected BaseAction overrideAction = new BaseAction(
        "NavTree.Actions.OverrideResource",
        VectorIcons.get("resource-overridden")
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // override reports its outcome as a status instead of throwing, so this switch handles
            // each case.
            OverrideResult result = AbstractResourceNavTreeNode.this.override();

            switch (result.status) {
                case OVERRIDE_NOT_ALLOWED:
                    ErrorUtil.showWarning(BundleUtil.i18n("NavTree.Actions.OverrideNotAllowed"));
                    break;
                case ERROR:
                    ErrorUtil.showError(result.exception);
                    break;
                case SUCCESS:
                    // Open the newly created local version of the resource
                    EventQueue.invokeLater(() -> {
                        AbstractNavTreeNode parent = AbstractResourceNavTreeNode.this.getParent();

                        if (parent != null) {
                            parent.expand();
                        }

                        AbstractResourceNavTreeNode.this.open();

                        AbstractResourceNavTreeNode.this.refresh();
                    });
                    break;
                default:
                    assert false : "Undefined OverrideResultStatus state";
            }
        }
    };

    /**
     * This method must return a list of resources ids to export, it may return referenced resources.
     *
     * @return list of resourceIds
     */
    protected List<ResourcePath> getAdditionalExportIds() {
        // Contributes nothing by default; subclasses return extra paths to append to each export.
        return new ArrayList<>();
    }


    protected final PopupAction exportAction = new PopupAction(
        "Actions.ExportResource",
        VectorIcons.get("export")
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            //add referenced resources to the list to export
            if (selection != null) {
                // Folders are expanded into the files beneath them. For example, a folder with two
                // files and a subfolder holding one file exports three paths.
                List<ResourcePath> ids = new ArrayList<>();

                nodesToResources(selection)
                    .flatMap(node -> node.getProjectResource().stream())
                    .forEach(resource -> addResourcesDeep(ids, resource));

                // The extra ids come from the node that owns this action, not from each selected
                // node.
                ids.addAll(getAdditionalExportIds());
                context.exportResources(ids);
            }
        }
        // Recurses through folder browsing and adds only non-folder resources; a folder for which
        // browse returns nothing contributes nothing.
        void addResourcesDeep(List<ResourcePath> list, Resource resource) {
            if (resource.isFolder()) {
                getProject().browse(resource.getResourcePath()).ifPresent(resources ->
                    resources.forEach(r -> addResourcesDeep(list, r))
                );
            } else {
                list.add(resource.getResourcePath());
            }
        }
        @Override
        public void setSelection(
            @NonNull AbstractNavTreeNode source,
            @Nullable AbstractNavTreeNode actionHandler,
            @Nullable List<AbstractNavTreeNode> selection
        ) {
            this.selection = selection;
            // Enabled only for a non-empty selection made entirely of resource nodes, so a mixed
            // selection disables export.
            setEnabled(selection != null && !selection.isEmpty() && selection.stream().allMatch(n -> n instanceof AbstractResourceNavTreeNode));
        }
    };

    /**
     * A shared badge whose tooltip setInheritedBadgeTooltip rewrites before each use.
     */
    private static final Badge RESOURCE_INHERITED_BADGE = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.RESOURCE_INHERITED);

    @Override
    protected Iterable<PopupAction> getPopupActions() {
        // This node's actions come after the parent class's popup actions.
        return Iterables.concat(
            super.getPopupActions(),
            List.of(
                protectedAction,
                overrideEnabledAction,
                revertAction,
                exportAction,
                editDocumentationAction
            )
        );
    }

    @Override
    protected void setupEditActions(TreePath[] paths, List<AbstractNavTreeNode> selection) {
        // Runs before the menu is built: it enables actions and syncs the checkbox states to the
        // resource, so that addEditActions shows them correctly.
        super.setupEditActions(paths, selection);

        protectedAction.setEnabled(isProtectedEnabled());

        // A missing resource shows as unprotected.
        protectedMenuItem.setSelected(
            getProjectResource()
                .map(Resource::isRestricted)
                .orElse(false)
        );
        // A missing resource shows as overridable, as in isOverrideEnabled.
        overrideEnabledMenuItem.setSelected(
            getProjectResource()
                .map(Resource::isOverridable)
                .orElse(true)
        );
        // Revert is offered only for changed resources that live in this project.
        revertAction.setEnabled(isChanged() && isLocal());
        exportAction.setEnabled(true);
        // Override applies only to inherited resources whose project allows overriding at this
        // path.
        overrideAction.setEnabled(isInherited() && getProject().isOverridable(getResourcePath()));
    }

    @Override
    protected void addEditActions(JPopupMenu menu) {
        // Inherited nodes get a reduced menu. Local nodes get the full edit actions, with the
        // overridden flag passed to the parent's menu setup.
        if (isInherited()) {
            addActionsForInheritedNodes(menu);
        } else {
            super.addEditActions(menu, isOverridden());
            menu.addSeparator();
            addRevertMenuItem(menu);
            addExportMenuItem(menu);
            addOverrideEnabledMenuItem(menu);
            addProtectMenuItem(menu);
            addDocumentationMenuItem(menu);
        }
    }

    protected final void addActionsForInheritedNodes(JPopupMenu menu) {
        addOverrideOrDiscardOverridesMenuItem(menu);

        // Copy-path is added only for existing resources that are not singleton resources.
        if (getProjectResource().filter(resource -> !resource.isSingletonResource()).isPresent()) {
            menu.add(copyPathAction);
        }
    }

    protected final void addOverrideOrDiscardOverridesMenuItem(JPopupMenu menu) {
        // Module nodes get neither the override item nor the discard item.
        if (isModuleNode()) {
            return;
        }

        if (isInherited()) {
            menu.add(overrideAction);
            // This hook lets subclasses adjust the shared override action after it has been added.
            modifyOverrideAction(overrideAction);
        }
        else if (isOverridden()) {
            var action = getDeleteAction();

            // The identity check keeps any other delete action a subclass returns out of this
            // menu, so only discard overrides can appear here.
            if (action == discardOverridesAction) {
                menu.add(action);
            }
        }
    }

    /**
     * Empty by default.
     */
    protected void modifyOverrideAction(BaseAction baseAction) {

    }

    protected void addExportMenuItem(JPopupMenu menu) {
        menu.add(exportAction);
    }

    protected void addRevertMenuItem(JPopupMenu menu) {
        // Revert appears only when the resource has local changes.
        if (isChanged()) {
            menu.add(revertMenuItem);
        }
    }

    protected void addProtectMenuItem(JPopupMenu menu) {
        if (isProtectedEnabled()) {
            menu.add(protectedMenuItem);
        }
    }

    protected void addOverrideEnabledMenuItem(JPopupMenu menu) {
        //only inheritable projects can suppress or allow the inheritance. All non-inheritable projects will inherit
        //everything anyway.
        if (getProject().getManifest().inheritable()) {
            menu.add(overrideEnabledMenuItem);
        }
    }

    protected void addDocumentationMenuItem(JPopupMenu menu) {
        // Documentation editing is offered only for resources in this project.
        if (isLocal()) {
            menu.add(editDocumentationMenuItem);
        }
    }

    protected void addDeleteOrDiscardOverridesMenuItem(JPopupMenu menu) {
        // Top-level nodes never get plain delete, but they still get discard overrides when
        // overridden.
        var action = getDeleteAction();

        if (action == deleteAction) {
            if (!isTopLevelNode()) {
                menu.add(action);
            }
        } else {
            menu.add(action);
        }
    }

    @Override
    public boolean isRestricted() {
        // Computed on the first call; onResourceModified keeps it current afterwards.
        if (restricted == null) {
            restricted = getProjectResource().map(Resource::isRestricted).orElse(false);
        }

        return restricted;
    }


    /**
     * Static and shared by every node; it acts on the selection it was given, not on the node that
     * built the menu.
     */
    protected static final PopupAction protectedAction = new PopupAction(
        "Actions.Protect",
        VectorIcons.get("lock")
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            //sync all selected items
            if (selection != null) {
                nodesToResources(selection).forEach(node -> {
                    node.commitIfOpen();
                    // Each selected resource node gets the checkbox's new state, and commitIfOpen
                    // saves open editors first.
                    node.setProtected(protectedMenuItem.isSelected());
                });
            }
        }
    };

    /**
     * The checkbox wraps the shared action; setupEditActions sets its state before each menu is
     * shown.
     */
    protected static final JCheckBoxMenuItem protectedMenuItem = new JCheckBoxMenuItem(protectedAction);

    protected static final PopupAction overrideEnabledAction = new PopupAction(
        "Actions.OverrideEnabled",
        VectorIcons.get("lock")
    ) {
        // Enabling requests are ignored, so calls to setEnabled never change whether this action
        // is enabled.
        @Override
        public void setEnabled(boolean newValue) {
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            //sync all selected items
            boolean enabled = overrideEnabledMenuItem.isSelected();
            // The checkbox state is read once, before it is applied to every selected resource
            // node.
            if (selection != null) {
                nodesToResources(selection).forEach(node -> {
                    node.commitIfOpen();
                    node.setOverrideEnabled(enabled);
                });
            }
        }
    };

    protected static final JCheckBoxMenuItem overrideEnabledMenuItem = new JCheckBoxMenuItem(overrideEnabledAction);

    protected static final PopupAction revertAction = new PopupAction(
        "Actions.RevertResource",
        VectorIcons.get("undo")
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (selection != null) {
                //we support only revert of local & non-folder resources
                List<AbstractResourceNavTreeNode> nodes = nodesToResources(selection)
                    .filter(AbstractResourceNavTreeNode::isChanged)
                    .filter(AbstractResourceNavTreeNode::isLocal)
                    .filter(node -> node.getProjectResource()
                        .map(r -> !r.isFolder())
                        .orElse(false))
                    .collect(Collectors.toList());

                // Nothing is asked when no selected node qualifies.
                if (!nodes.isEmpty()) {
                    // Boolean.TRUE.equals treats a null or false reply as a cancel.
                    if (Boolean.TRUE.equals(ErrorUtil.showConfirm(
                        BundleUtil.i18n("Actions.RevertResource.Confirm.Message"),
                        BundleUtil.i18n("Actions.RevertResource.Confirm.Title")))
                    ) {
                        // Each node discards its own path and any earlier path from a rename.
                        nodes.forEach(AbstractResourceNavTreeNode::revert);
                    }
                }
            }
        }
    };

    protected static final JMenuItem revertMenuItem = new JMenuItem(revertAction);

    protected static final PopupAction editDocumentationAction = new PopupAction(
        "Actions.Documentation",
        VectorIcons.get("resource-note")
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Runs only for a selection of exactly one resource node; any other selection does
            // nothing.
            if (selection != null && selection.size() == 1 && selection.get(0) instanceof AbstractResourceNavTreeNode) {
                ((AbstractResourceNavTreeNode) selection.get(0)).editDocumentation();
            }
        }

        @Override
        protected boolean deriveEnabled(@NonNull AbstractNavTreeNode actionHandler, @NonNull List<AbstractNavTreeNode> selection) {
            // Enabled for exactly one selected resource node that is not a FolderNode.
            return selection.size() == 1 &&
                selection.get(0) instanceof AbstractResourceNavTreeNode &&
                !(selection.get(0) instanceof FolderNode);
        }
    };

    protected static final JMenuItem editDocumentationMenuItem = new JMenuItem(editDocumentationAction);

    @Override
    protected @NonNull PopupAction getDeleteAction() {
        // Overridden resources offer discard overrides instead of delete.
        if (isOverridden()) {
            return discardOverridesAction;
        } else {
            return deleteAction;
        }
    }

    @Override
    public boolean isEditActionHandler() {
        return true;
    }

    @Override
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        // Any inherited, structural-root or restricted node in the selection blocks delete for the
        // whole selection.
        return !inherited(selectedChildren) && !moduleRoot(selectedChildren) && !restricted(selectedChildren);
    }

    @Override
    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        //cannot copy module root node and restricted resources and inherited nodes
        return !moduleRoot(selectedChildren) && !restricted(selectedChildren) && !inherited(selectedChildren);
    }

    /**
     * Selects children of this node to display in the project browser.
     *
     * @param ids the resource paths of the children to select.
     */
    public void selectChild(ResourcePath... ids) {
        EDTUtil.invokeLater(() -> {
            //build a set out of the id array so that we don't have to do an N*M search
            Set<ResourcePath> idSet = new HashSet<>(Arrays.asList(ids));
            boolean first = true;

            for (AbstractNavTreeNode node : this) {
                if (node instanceof AbstractResourceNavTreeNode recNode) {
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

    public Collection<ResourcePath> gatherChildrenIds(ResourceCollection project) {
        // With a resource, it walks that resource and its folder contents; without one, it falls
        // back to the tree's children.
        Resource r = getProjectResource().orElse(null);
        List<ResourcePath> ids = new ArrayList<>();

        if (r != null) {
            gather(project, ids, r);
        } else {
            // Makes sure the children are loaded before they are iterated.
            checkChildren();

            //this must be a folderNode
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof AbstractResourceNavTreeNode) {
                    AbstractResourceNavTreeNode node = (AbstractResourceNavTreeNode) getChildAt(i);
                    assert node != null;
                    // Recursion collects the file paths of each resource child.
                    ids.addAll(node.gatherChildrenIds(project));
                }
            }
        }

        return ids;
    }

    private void gather(ResourceCollection project, Collection<ResourcePath> ids, Resource r) {
        // Folders contribute only their descendants. For example, a folder holding files x and y
        // adds x and y, never the folder itself.
        if (r.isFolder()) {
            project.browse(r.getResourcePath()).ifPresent(resources ->
                resources.forEach(r2 -> gather(project, ids, r2))
            );
        } else {
            ids.add(r.getResourcePath());
        }
    }

    protected void onResourceModified(Resource resource) {
        // Italic marks unsaved changes. The restriction cache is updated from the event's resource
        // before the refresh.
        setItalic(isChanged());

        restricted = resource.isRestricted();
        refresh();
    }

    /**
     * Registered by install; it reacts only to modifications and project pushes and ignores
     * creates and deletes.
     */
    private class ModifiedListener implements DesignerProjectResourceListener {
        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
            // Only the first operation for this node's path is applied.
            resources.stream()
                .filter(op -> getResourcePath().equals(op.getResourceId().getResourcePath()))
                .findFirst()
                .ifPresent(r -> onResourceModified(r.getResource()));
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
        }

        @Override
        public void onAfterProjectPush() {
            // After a push, the changed state is read again so that the italic style updates.
            AbstractResourceNavTreeNode.this.setItalic(isChanged());
        }
    }


    protected void addOverriddenBadge(BadgeTreeCellRenderer renderer, boolean selected) {
        // The badge and bold styling apply only to overridden resources that are not inherited.
        if(!isOverridden()) {
            return;
        }

        if(isInherited()) {
            return;
        }

        renderer.addBadge(RESOURCE_OVERRIDDEN_BADGE, selected);
        // setBold is called here, during rendering.
        setBold(true);
    }

    protected void addInheritedBadge(BadgeTreeCellRenderer renderer, boolean selected) {
        if (!isInherited()) {
            return;
        }

        // The tooltip is set on the shared badge right before it is added, so this cell shows this
        // node's inheritance chain.
        setInheritedBadgeTooltip();
        renderer.addBadge(RESOURCE_INHERITED_BADGE, selected);
    }

    private void setInheritedBadgeTooltip() {
        if (!isInherited()) {
            return;
        }

        String inheritanceString = getInheritanceString();
        String inheritanceTooltip = BundleUtil.i18n("NavTree.Badge.Tooltips.InheritedResource", inheritanceString);

        RESOURCE_INHERITED_BADGE.setTooltip(inheritanceTooltip);
    }

    private List<NamedManifest> getInheritanceStructure(String definingProjectName) {
        // Returns the tail of the project's inheritance list, starting at the defining project.
        // For example, the list [P1, P2, P3] with defining project P2 gives [P2, P3]; a name not
        // in the list gives an empty list.
        List<NamedManifest> inheritanceStructure = getProject().getInheritanceStructure();

        for (int i = 0; i < inheritanceStructure.size(); ++i) {
            NamedManifest manifest = inheritanceStructure.get(i);

            if (manifest.name().equals(definingProjectName)) {
                // subList returns a view of the project's list, not a copy.
                return inheritanceStructure.subList(i, inheritanceStructure.size());
            }
        }

        return Collections.emptyList();
    }

    protected String getInheritanceString() {
        // For example, the chain [P2, P3] becomes "P2 ▸ P3", and an empty chain yields an empty
        // string.
        String definingProject = getProject().getDefiningProject(getResourcePath());

        return getInheritanceStructure(definingProject)
            .stream()
            .map(NamedManifest::name)
            .collect(Collectors.joining(" ▸ "));
    }

    /**
     * The possible outcomes of override; overrideAction handles each one.
     */
    protected enum OverrideResultStatus {
        SUCCESS, OVERRIDE_NOT_ALLOWED, ERROR
    }

    protected class OverrideResult {
        /**
         * Set only for ERROR.
         */
        Exception exception;
        OverrideResultStatus status;

        public OverrideResult(OverrideResultStatus status) {
            this(status, null);
        }

        public OverrideResult(OverrideResultStatus status, Exception exception) {
            this.status = status;
            this.exception = exception;
        }
    }

    protected OverrideResult override() {
        // A path that is not overridable is rejected before anything is created.
        if (!getProject().isOverridable(getResourcePath())) {
            return new OverrideResult(OverrideResultStatus.OVERRIDE_NOT_ALLOWED);
        }

        if(getProjectResource().isPresent()) {
            DesignableProject project = getProject();
            Optional<Resource> resourceOption = getProjectResource();

            try {
                if (resourceOption.isPresent()) {
                    Resource resource = resourceOption.get();

                    // The local copy takes this project's collection name and is never restricted,
                    // whatever the inherited resource was.
                    project.createResource(
                        resource.copy(b -> b
                            .setResourceCollectionName(project.getName())
                            .setRestricted(false)
                        )
                    );
                }
            } catch (Exception err) {
                // Any failure while creating the copy is returned rather than thrown.
                return new OverrideResult(OverrideResultStatus.ERROR, err);
            }
        }

        // Also returned when there was no resource to copy, in which case nothing was created.
        return new OverrideResult(OverrideResultStatus.SUCCESS);
    }
}
