/*
 * Acts as the root node of a project's navigation tree, named after the project and holding the
 * tree and selection models it is given. It registers itself with the designer event bus on
 * construction and builds a Scripting folder the first time one is requested. For a resource path,
 * it answers badge queries from a per-path user count and a set of conflicting paths. It shows no
 * popup menu, and on uninstall detaches its children before itself.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ResourcePath;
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
    /**
     * Per-path counts read by findConcurrentStatus; a path with no entry counts as zero.
     */
    private Map<ResourcePath, Integer> concurrentEventMap = new HashMap<>();
    /**
     * Paths in this set get UPDATE from findUpdateStatus; all others get UPDATE_NONE.
     */
    private Set<ResourcePath> conflictingPaths = new HashSet<>();
    private DesignerContext context;

    public ProjectBrowserRoot(DesignableProject project, NavTreePanel.EditableTreeModel model, TreeSelectionModel selectionModel, DesignerContext context) {
        parent = null;
        this.model = model;
        this.selectionModel = selectionModel;
        String name = project.getName();
        setName(name);
        setText(BundleUtil.get().getString("NavTree.RootNode.Text", name));
        setIcon(IconUtil.getRootIcon("ProductLogo_16x16.png"));
        this.depth = 0;
        this.context = context;
        context.getEventBus().register(this);
    }

    /**
     * Maps a count to a badge type: 1 gives SINGLE, 2 or more gives MULTI, and zero or a negative
     * count gives NONE.
     */
    public ConcurrentBadgeUpdate.BadgeUpdateType getType(int count) {
        ConcurrentBadgeUpdate.BadgeUpdateType type = ConcurrentBadgeUpdate.BadgeUpdateType.NONE;
        if (count == 1) {
            type = ConcurrentBadgeUpdate.BadgeUpdateType.SINGLE;
        } else if (count > 1) {
            type = ConcurrentBadgeUpdate.BadgeUpdateType.MULTI;
        }
        return type;
    }

    ConcurrentBadgeUpdate.BadgeUpdateType findConcurrentStatus(ResourcePath path) {
        Integer userCount = concurrentEventMap.get(path);
        return getType(userCount == null ? 0 : userCount);
    }

    ConcurrentBadgeUpdate.BadgeUpdateType findUpdateStatus(ResourcePath path) {
        return conflictingPaths.contains(path) ? ConcurrentBadgeUpdate.BadgeUpdateType.UPDATE : ConcurrentBadgeUpdate.BadgeUpdateType.UPDATE_NONE;
    }

    /**
     * Created once and then reused. Its sort order of -50 places it ahead of siblings with a
     * higher sort order under BY_SORT_ORDER. Its loadChildren returns the current list unchanged,
     * so its contents come only from addChild calls. Because addChild may defer to the event
     * dispatch thread, a folder returned from an off-thread call might not be in the tree yet.
     */
    public MutableNavTreeNode getScriptFolder() {
        if (scriptFolder == null) {
            scriptFolder = new MutableNavTreeNode() {
                @Override
                public int getSortOrder() {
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
                public void showPopupMenu(Component source, int x, int y, int modifiers, TreePath[] paths, List<AbstractNavTreeNode> selection) {
                    // Scripting doesn't have a popup menu
                }

                @Override
                protected List<AbstractNavTreeNode> loadChildren() {
                    return children;
                }
            };

            scriptFolder.setName("Scripting");
            scriptFolder.setText(BundleUtil.i18n("NavTree.ScriptParentNode.Text"));
            scriptFolder.setIcon(NavTreeIcon.createIcon("nav/scripts.png"));

            addChild(scriptFolder);
        }

        return scriptFolder;
    }

    @Override
    public void uninstall() {
        // Children are uninstalled before the root itself.
        super.uninstallChildren();
        super.uninstall();
    }

    @Override
    public void showPopupMenu(Component source, int x, int y, int modifiers, TreePath[] paths, List<AbstractNavTreeNode> selection) {
        // No popup menu for the root node
    }

}
