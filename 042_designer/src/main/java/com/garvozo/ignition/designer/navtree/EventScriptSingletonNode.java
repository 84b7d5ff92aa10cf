/*
 * A navigation-tree folder node for a legacy single-resource script config, which decides from the
 * project whether that config must be migrated into resources of newer types.
 * evaluateEventScriptState combines two facts: whether any resource of the subclass's new types
 * exists, and whether the node's own path is local, inherited or overridden. The resulting state
 * drives the badge, the popup menu, migration on open and the hiding of children. Migration
 * deserializes the legacy resource through the subclass, writes every mapped new resource, and
 * deletes the legacy resource only after all writes succeed.
 */
package com.garvozo.ignition.designer.navtree;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tree.Badge;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.designer.DesignerContextImpl;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public abstract class EventScriptSingletonNode extends FolderNode {

    /**
     * Puts folder nodes first, because false sorts before true and the order is reversed, then
     * breaks ties by resource path. Any two nodes that tie on the folder test are cast, so they
     * must both be AbstractResourceNavTreeNode or a ClassCastException follows.
     */
    public static final Comparator<AbstractNavTreeNode> EVENT_RESOURCE_COMPARATOR = Comparator.<AbstractNavTreeNode, Boolean>comparing(
        FolderNode.class::isInstance
    ).reversed().thenComparing(
        AbstractResourceNavTreeNode.class::cast,
        Comparator.comparing(AbstractResourceNavTreeNode::getResourcePath)
    );

    protected EventScriptSingletonNode(DesignerContext context, ResourceType resourceType, int engine) {
        super(context, resourceType, engine);
    }

    public boolean needsMigration() {
        return evaluateEventScriptState().needsMigration();
    }

    protected boolean shouldHideNodes() {
        return evaluateEventScriptState().shouldHideNodes();
    }

    /**
     * The state is recomputed on every call, and the checks run in a fixed order. An overridden
     * path beats everything. When new resources exist, inherited is checked before local; when
     * none exist, local is checked before inherited. Example: new resources exist and the path is
     * both local and inherited but not overridden, which gives CONFLICT_PARENT.
     */
    private EventScriptState evaluateEventScriptState() {
        var project = context.getProject();
        assert project != null;

        // do any resources already exist of the new type?
        boolean newConfig = getResourceTypes().stream().anyMatch(
            resourceType -> !project.getResourcesOfType(resourceType).isEmpty()
        );

        var isLocal = project.isLocal(resourcePath);
        var isInherited = project.isInherited(resourcePath);
        var isOverridden = project.isOverridden(resourcePath);

        // An overridden path is reported as ambiguous whether or not new resources exist.
        if (isOverridden) {
            return EventScriptState.CONFUSING_STATE;
        }

        if (newConfig) {
            if (isInherited) {
                return EventScriptState.CONFLICT_PARENT;
            }

            if (isLocal) {
                return EventScriptState.CONFLICT_LOCAL;
            }
        } else {
            if (isLocal) {
                return EventScriptState.MIGRATE_LOCAL;
            }

            if (isInherited) {
                return EventScriptState.MIGRATE_PARENT;
            }
        }

        // This is reached when the path is neither local, inherited nor overridden.
        return EventScriptState.GOOD_NOTHING_TO_DO;
    }

    public void migrateLegacyConfig() {
        // This throws NoSuchElementException when the node has no project resource, or when
        // deserializeConfig returns null and map therefore yields an empty Optional.
        ScriptConfig config = getProjectResource().map(this::deserializeConfig).orElseThrow();

        // Map of new resource paths to the builders that populate each migrated resource
        @SuppressWarnings("deprecation")
        var map = config.collectMigrationScriptMappings();

        for (var entry : map.entrySet()) {
            var resourcePath = entry.getKey();
            var builderConsumer = entry.getValue();

            DesignerContextImpl impl = (DesignerContextImpl) this.context;
            try {
                // Type-folder paths go through createOrModify, so an existing folder is updated.
                // Other paths go through createResourceSafe, which may return a resource at a
                // different path, and the check below detects that.
                if (resourcePath.isResourceTypeFolder()) {
                    context.getProject().createOrModify(resourcePath, builderConsumer);
                } else {
                    var newResource = context.getProject().createResourceSafe(
                        resourcePath, builderConsumer,"_%s"
                    );

                    // A differing path means the resource was created under another name. The user
                    // is shown both folder paths, and migration carries on with the next entry.
                    if (!newResource.getResourcePath().equals(resourcePath)) {
                        ErrorUtil.showError(
                            """
                                %s '%s' had to be renamed to '%s' during migration -
                                this may affect script execution within your project.
                                """.formatted(
                                impl.getResourceDisplayName(resourcePath),
                                resourcePath.getFolderPath(),
                                newResource.getFolderPath()
                            )
                        );
                    }
                }
            } catch (Exception e) {
                // Resources written for earlier entries are not removed, so a failure can leave
                // new resources alongside the untouched legacy config.
                log.errorf("Failed to create or modify resource for path: %s, error: %s", resourcePath, e.getMessage(), e);
                ErrorUtil.showError(
                    "Unable to migrate legacy script config -\n" +
                        " failed to create %s '%s'".formatted(
                            impl.getResourceDisplayName(resourcePath),
                            resourcePath.getFolderPath()
                        ), e
                );

                // stop the whole migration if any resource fails to create or modify, leaving the legacy
                // config in place
                return;
            }
        }

        // This is reached only when every entry was written. A ResourceNotFoundException is logged
        // and shown but not rethrown, so the new resources stay in place.
        try {
            context.getProject().deleteResource(getResourcePath());
        } catch (ResourceNotFoundException e) {
            log.errorf("Failed to delete legacy resource: %s, error: %s", getResourcePath(), e.getMessage(), e);

            ErrorUtil.showError(
                "Unable to remove legacy script config",
                e
            );
        }
    }

    /**
     * Converts the legacy resource into the ScriptConfig whose migration mappings drive
     * migrateLegacyConfig.
     */
    protected abstract ScriptConfig deserializeConfig(Resource resource);

    /**
     * These are the new types whose existing resources mark the project as already holding
     * new-style config.
     */
    protected abstract Set<ResourceType> getResourceTypes();

    @Override
    protected AbstractNavTreeNode createChildNode(Resource resource) {
        // No child is built per resource; GatewayEventScriptNode builds its children in
        // loadChildren instead.
        return null;
    }

    @Override
    public void addBadges(BadgeTreeCellRenderer renderer, boolean paint) {
        super.addBadges(renderer, paint);

        // Every state except GOOD_NOTHING_TO_DO adds a warning badge after the base class's
        // badges.
        var state = evaluateEventScriptState();
        if (state.badge != null) {
            renderer.addBadge(state.badge, paint);
        }
    }

    @Override
    public Icon getExpandedIcon() {
        // The same icon is used whether the node is expanded or collapsed.
        return getIcon();
    }

    /**
     * Migrate the config on open if needed
     */
    @Override
    protected void open() {
        // Only the local states, MIGRATE_LOCAL and CONFLICT_LOCAL, migrate on open; the parent and
        // ambiguous states never do.
        if (needsMigration()) {
            migrateLegacyConfig();
        }
    }

    @Override
    protected void initPopupMenu(
        JPopupMenu menu,
        TreePath[] paths,
        List<AbstractNavTreeNode> selected,
        int modifiers
    ) {
        // setupEditActions runs on both paths, including when only the Migrate item is shown.
        setupEditActions(paths, selected);

        // if migration is required, that's all we want here
        if (needsMigration()) {
            // The Migrate item calls migrateLegacyConfig directly, without going through open.
            menu.add(BaseAction.create(
                "Actions.Migrate",
                null,
                this::migrateLegacyConfig
            ));

            return;
        }

        addEditActions(menu);
    }

    // Inherited nodes only offer the export action
    @Override
    protected void addEditActions(JPopupMenu menu) {
        if (isInherited()) {
            addExportMenuItem(menu);
        } else {
            super.addEditActions(menu);
        }
    }

    @Override
    public boolean isEditActionHandler() {
        // This node does not handle edit shortcuts for its children
        return false;
    }


    /**
     * Children are consulted only when the base check is false, and the pattern match skips any
     * child that is not a resource node.
     */
    @Override
    public boolean isOverridden() {
        // Reuse base class impl
        if (super.isOverridden()) {
            return true;
        }

        // A node is "overridden" if any of its children are
        for (var node : children) {
            var isOverriden = node instanceof AbstractResourceNavTreeNode resourceNode && resourceNode.isOverridden();
            if (isOverriden) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isInherited() {
        // Overridden nodes cannot be inherited
        if (isOverridden()) {
            return false;
        }

        // Reuse base class impl
        if (super.isInherited()) {
            return true;
        }

        // A node is "inherited" if any of its children are
        for (var node : children) {
            var isInherited = node instanceof AbstractResourceNavTreeNode resourceNode && resourceNode.isInherited();
            if (isInherited) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each constant builds its badge once, when the enum is initialised, from a message-key
     * suffix; GOOD_NOTHING_TO_DO has no badge.
     */
    protected enum EventScriptState {
        CONFLICT_LOCAL("Conflict.Local"),
        CONFLICT_PARENT("Conflict.Parent"),
        CONFUSING_STATE("Conflict.Ambiguous"),
        MIGRATE_PARENT("Parent"),
        MIGRATE_LOCAL("Desc"),
        GOOD_NOTHING_TO_DO(null);

        private final Badge badge;

        EventScriptState(String badgeStateToken) {
            this.badge = createBadge(badgeStateToken);
        }

        private Badge createBadge(String badgeStateToken) {
            if (badgeStateToken == null) {
                return null;
            }

            // The tooltip joins two localized texts as "base. desc". For example, MIGRATE_LOCAL
            // looks up "Actions.Migrate" and "Actions.Migrate.Desc".
            final var base = BundleUtil.i18n("Actions.Migrate");
            final var desc = BundleUtil.i18n("Actions.Migrate." + badgeStateToken);

            return new Badge(
                VectorIcons.getInteractive("warning"),
                String.format("%s. %s", base, desc)
            );
        }

        private boolean needsMigration() {
            // CONFLICT_LOCAL counts as needing migration even though new resources already exist,
            // so mapped paths can clash with them.
            return this == MIGRATE_LOCAL || this == CONFLICT_LOCAL;
        }

        private boolean shouldHideNodes() {
            // Children are hidden in every state except GOOD_NOTHING_TO_DO, the migrating states
            // included.
            return this != GOOD_NOTHING_TO_DO;
        }
    }
}
