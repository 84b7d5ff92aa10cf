/*
 * Root node of the project browser. It receives the tree and selection models directly, has depth
 * zero and no parent, and registers itself with the context's event bus. It keeps per-path
 * concurrent-user counts and a set of conflicting paths, and package-level lookups turn these into
 * badge types. It creates a Scripting module folder child on first request. Its uninstall tears
 * down the children before the node itself.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.NavTreePanel;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.awt.Component;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ProjectBrowserRoot extends MutableNavTreeNode {

    private MutableNavTreeNode scriptFolder;

    private Map<ResourcePath, Integer> concurrentEventMap = new HashMap<>();
    private Set<ResourcePath> conflictingPaths = new HashSet<>();
    private DesignerContext context;

    public ProjectBrowserRoot(DesignableProject project, NavTreePanel.EditableTreeModel treeModel, TreeSelectionModel selectionModel, DesignerContext context) {
        super(false);

        // A null parent marks this node as the top of the tree.
        parent = null;

        model = treeModel;
        this.selectionModel = selectionModel;

        String name = project.getName();
        setName(name);
        setText(BundleUtil.get().getString("NavTree.RootNode.Text", name));
        setIcon(IconUtil.getRootIcon("ProductLogo_16x16.png"));

        depth = 0;

        this.context = context;
        context.getEventBus().register(this);
    }

    /**
     * A count of 0 or less gives NONE, 1 gives SINGLE, and 3 gives MULTI.
     */
    public ConcurrentBadgeUpdate.BadgeUpdateType getType(int count) {
        ConcurrentBadgeUpdate.BadgeUpdateType type = ConcurrentBadgeUpdate.BadgeUpdateType.NONE;
        if (count == 1) {
            type = ConcurrentBadgeUpdate.BadgeUpdateType.SINGLE;
        }
        else if (count > 1) {
            type = ConcurrentBadgeUpdate.BadgeUpdateType.MULTI;
        }
        return type;
    }

    ConcurrentBadgeUpdate.BadgeUpdateType findConcurrentStatus(ResourcePath path){
        // A path with no entry counts as zero users, which gives NONE.
        Integer userCount = concurrentEventMap.get(path);
        return getType(userCount == null ? 0 : userCount);
    }

    ConcurrentBadgeUpdate.BadgeUpdateType findUpdateStatus(ResourcePath path) {
        // Membership in the conflict set alone decides between UPDATE and UPDATE_NONE.
        return conflictingPaths.contains(path) ? ConcurrentBadgeUpdate.BadgeUpdateType.UPDATE
                : ConcurrentBadgeUpdate.BadgeUpdateType.UPDATE_NONE;
    }

    public MutableNavTreeNode getScriptFolder() {
        // Built once and cached. Later calls return the same node without adding it again.
        if (scriptFolder == null) {
            scriptFolder = new MutableNavTreeNode(true) {

                @Override
                public boolean isModuleNode() {
                    return true;
                }

                @Override
                public int getSortOrder() {
                    // Under BY_SORT_ORDER, -50 places this folder ahead of siblings with a higher
                    // sort order.
                    return -50;
                }

                @Override
                protected boolean isTopLevelNode() {
                    return true;
                }

                @Override
                public String getWorkspaceName() {
                    return "script-workspace";
                }

                @Override
                public void showPopupMenu(Component comp, int x, int y, int mods, TreePath[] paths, List<AbstractNavTreeNode> selection) {

                }

                @Override
                protected List<AbstractNavTreeNode> loadChildren() {
                    // The children come only from addChild. Nothing is loaded from the project for
                    // this node.
                    return children;
                }

            };
            scriptFolder.setName("Scripting");
            scriptFolder.setText(BundleUtil.i18n("NavTree.ScriptParentNode.Text"));
            scriptFolder.setIcon(NavTreeIcon.createIcon("nav/scripts.png"));
            // If the caller is off the event thread, the folder is attached later, even though the
            // cached node is returned at once.
            addChild(scriptFolder);
        }
        return scriptFolder;
    }

    @Override
    public void uninstall() {
        // Children are uninstalled first, and then this node.
        super.uninstallChildren();
        super.uninstall();
    }

    @Override
    public void showPopupMenu(Component comp, int x, int y, int mods, TreePath[] paths, List<AbstractNavTreeNode> selection) {

    }
}
