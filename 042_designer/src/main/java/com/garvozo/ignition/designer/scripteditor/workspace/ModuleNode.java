/*
 * A navigation tree node for a single script module, adding module-specific popup actions, rename
 * validation and an invalid-name badge to ResourceNode. Inherited modules get an extra action that
 * opens them read-only. Local modules whose tab is open get actions that close the tab and commit
 * or revert. A rename must pass the base check and also package-name validation against the
 * existing modules under the same parent path.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.tree.Badge;
import com.garvozo.ignition.client.util.gui.tree.BadgeFetcher;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceNode;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import javax.swing.Action;
import javax.swing.JPopupMenu;

import org.jspecify.annotations.NonNull;

public class ModuleNode extends ResourceNode {

    /**
     * Fetched once and shared by every ModuleNode.
     */
    private static final Badge INVALID_NAME_BADGE = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.INVALID_NAME);


    protected ModuleNode(DesignerContext context, TabbedResourceWorkspace workspace, Resource resource) {
        super(context, workspace, resource);
    }

    /**
     * Opens the resource and then marks the opened tab read-only; the callback casts the tab to
     * ScriptTab.
     */
    private final Action openReadOnly = BaseAction.create("ScriptWorkspace.OpenReadOnly",
            VectorIcons.get("monitor"),
            () -> workspace.open(resourcePath, e -> ((ScriptTab)e).setReadOnly(true)));

    /**
     * The true argument commits changes on close; the action below passes false to revert them.
     */
    private final Action closeAndCommit = BaseAction.create("Actions.CloseAndCommit",
            VectorIcons.get("close-commit"),
            () -> workspace.close(resourcePath, true));

    private final Action closeAndRevert = BaseAction.create("Actions.CloseAndRevert",
            VectorIcons.get("close-revert"),
            () -> workspace.close(resourcePath, false));

    @Override
    protected void addEditActions(JPopupMenu menu) {
        if (isInherited()) {
            super.addEditActions(menu);

            menu.add(openReadOnly);
        } else {
            // The close actions appear only while the tab is open, and they are placed above the
            // base edit actions.
            if (isOpen() && !isInherited()) {
                menu.add(closeAndCommit);
                menu.add(closeAndRevert);
            }

            super.addEditActions(menu);
        }
    }

    @Override
    protected boolean isValidName(@NonNull String aName) {
        // The name is validated among the modules of the parent path, because a rename keeps the
        // module in place. For example, renaming a/b/old checks the new name against the modules
        // under a/b.
        return super.isValidName(aName) &&
                ModuleLibrary.validatePackageName(context.getScriptManager().getModules(), resourcePath.getParent(),
                        aName);
    }

    @Override
    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        super.addBadges(renderer, selected);

        // Evaluated on every render, so any current name that fails NAME_PATTERN is badged,
        // whatever path the name arrived by.
        if (!ModuleLibrary.NAME_PATTERN.matcher(getName()).matches())
            renderer.addBadge(INVALID_NAME_BADGE);
    }

    @Override
    protected String getInvalidNameErrorMessage(String attemptedName) {
        return BundleUtil.i18n("NavTree.InvalidName.Script", attemptedName);
    }
}
