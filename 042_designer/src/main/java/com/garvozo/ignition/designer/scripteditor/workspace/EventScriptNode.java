/*
 * A navigation-tree node for an event script resource, tied to a tabbed resource workspace. The
 * constructor picks the label, icon, bold style and two close actions. open() first creates the
 * resource from a default builder when none exists at the path. The tree popup offers commit or
 * revert closes only while the node is open and not inherited. Deleting closes any script
 * children, then runs a ResourceDeleteAction and registers it with the UndoManager under the
 * resource type. That is the same undo context that selecting the node sets.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.tree.Badge;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.ignition.designer.navtree.model.ResourceDeleteAction;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceNode;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPopupMenu;

import org.apache.commons.text.WordUtils;
import org.jspecify.annotations.Nullable;

public abstract class EventScriptNode extends ResourceNode {
    /**
     * The open and closed icons both receive the one icon passed in, so the node looks the same in
     * either state.
     */
    private final Icon openIcon;
    private final Icon closeIcon;
    /**
     * The supplier is evaluated only inside open(), and only when no resource exists yet at the
     * node's path.
     */
    private final Supplier<Consumer<ResourceBuilder>> defaultResourceBuilder;
    /**
     * Both actions are built once in the constructor and appear only through addEditActions.
     */
    protected final Action closeAndCommit;
    protected final Action closeAndRevert;

    public static final Badge DISABLED_BADGE = new Badge(VectorIcons.get("disabled"), "Script is Disabled");


    protected EventScriptNode(
        TabbedResourceWorkspace workspace,
        ResourcePath resourcePath,
        Icon icon,
        Supplier<Consumer<ResourceBuilder>> defaultResourceBuilder
    ) {
        // Passing a null title key makes the label come from the resource path name, with no
        // tooltip.
        this(
            workspace,
            resourcePath,
            icon,
            null,
            defaultResourceBuilder
        );
    }


    protected EventScriptNode(
        TabbedResourceWorkspace workspace,
        ResourcePath resourcePath,
        Icon icon,
        @Nullable String titleKey,
        Supplier<Consumer<ResourceBuilder>> defaultResourceBuilder
    ) {
        super(workspace.getContext(), workspace, resourcePath);

        this.openIcon = icon;
        this.closeIcon = icon;
        this.defaultResourceBuilder = defaultResourceBuilder;

        setIcon(icon);

        // Null and empty keys both take the else branch. A key "K" yields "K.Name" for the name
        // and text and "K.Desc" for the tooltip.
        if (titleKey != null && !titleKey.isEmpty()) {
            setName(BundleUtil.i18n(titleKey + ".Name"));
            setText(BundleUtil.i18n(titleKey + ".Name"));
            setTooltip(BundleUtil.i18n(titleKey + ".Desc"));
        } else {
            // Folder paths are capitalized word by word, so "timer scripts" becomes "Timer
            // Scripts"; other names are kept as they are.
            String resourceName = resourcePath.isResourceTypeFolder() ?
                WordUtils.capitalize(resourcePath.getName()) :
                resourcePath.getName();

            setName(resourceName);
            setText(resourceName);
        }

        // The bold style is decided once, at construction, and only if a singleton resource
        // already exists.
        getProjectResource()
            .filter(Resource::isSingletonResource)
            .ifPresent(r -> setBold(true));

        closeAndCommit = BaseAction.create("Actions.CloseAndCommit", VectorIcons.get("close-commit"), () -> {
            workspace.close(resourcePath, true); // always save
        });
        // The editor is closed without saving first, and only then is revert() called on the node.
        closeAndRevert = BaseAction.create("Actions.CloseAndRevert", VectorIcons.get("close-revert"), () -> {
            workspace.close(resourcePath, false); // never save
            revert();
        });
    }


    @Override
    protected Icon getOpenIcon() {
        return openIcon;
    }


    @Override
    protected Icon getClosedIcon() {
        return closeIcon;
    }


    @Override
    protected void addEditActions(JPopupMenu menu) {
        // These two actions are added before the superclass items, so they lead the menu.
        if (isOpen() && !isInherited()) {
            menu.add(closeAndCommit);
            menu.add(closeAndRevert);
        }
        super.addEditActions(menu);
    }


    @Override
    public boolean isEditable() {
        // Because this returns false, onSelected always sets the undo context, unless a subclass
        // overrides this method.
        return false;
    }


    @Override
    public void onSelected() {
        if (!isEditable()) {
            // selecting this node should set the undo/redo context, but only for nodes that we can't edit.
            UndoManager.getInstance().setSelectedContext(resourcePath.getResourceType());
        }
        super.onSelected();
    }


    @Override
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        return true;
    }


    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {
        // make sure all EventScriptNode children are closed before deleting
        for (AbstractNavTreeNode node : children) {
            // Only this node's own children are closed, not the selection, and this happens before
            // any resource is deleted.
            if (node instanceof EventScriptNode scriptNode) {
                scriptNode.close();
            }
        }

        // The raw List cast lets the wider node list match deleteResource's parameter type. The
        // undo context is the resource type.
        EventScriptNode.deleteResource(context, (List) selectedChildren, reason.getActionWordKey(), resourcePath.getResourceType());
    }


    @Override
    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        return false;
    }


    @Override
    protected void open() {
        // The creation attempt runs before the superclass open, so a new node opens on a freshly
        // built default resource.
        if (getProjectResource().isEmpty()) {
            context.getProject().createResourceSafe(resourcePath, defaultResourceBuilder.get());
        }
        super.open();
    }


    @Override
    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        super.addBadges(renderer, selected);

        // No badge is added when the resource is missing; the disabled badge otherwise follows the
        // superclass badges.
        getProjectResource()
            .filter(resource -> !ResourceUtil.isEnabled(resource))
            .ifPresent(resource -> renderer.addBadge(DISABLED_BADGE, selected));
    }


    /**
     * "words.script" is passed as the noun for the delete action.
     */
    static void deleteResource(DesignerContext context, List<AbstractResourceNavTreeNode> selectedChildren, String actionWordKey, Object undoContext) {
        ResourceDeleteAction delete = new ResourceDeleteAction(context, selectedChildren, actionWordKey, "words.script");

        // The action goes into undo history only when execute() returns true, so a cancelled or
        // failed delete leaves no undo entry.
        if (delete.execute()) {
            UndoManager.getInstance().add(delete, undoContext);
        }
    }
}
