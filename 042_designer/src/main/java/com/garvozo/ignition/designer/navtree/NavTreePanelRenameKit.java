package com.garvozo.ignition.designer.navtree;

import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.model.DesignerContext;

/**
 * Bridges access between the global events navigation tree nodes and the rename action of {@code NavTreePanel}
 */
public class NavTreePanelRenameKit {

    /**
     * Static helpers only; it cannot be instantiated.
     */
    private NavTreePanelRenameKit() {
    }

    /**
     * A delegate for {@code NavTreePanel#getEditActionHandler().canRename()}
     * @param context the designer context
     * @return whether the edit action handler can rename
     */
    public static boolean canRename(DesignerContext context) {
        // Assumes the context frame is an IgnitionDesigner. Any other frame type makes the cast
        // throw ClassCastException.
        var designer = (IgnitionDesigner) context.getFrame();

        return designer.getNavTreePanel().getEditActionHandler().canRename();
    }

    /**
     * A delegate for {@code NavTreePanel#getEditActionHandler().doRename()}
     * @param context the designer context
     */
    public static void doRename(DesignerContext context) {
        var designer = (IgnitionDesigner) context.getFrame();

        // Renames whatever the navigation tree's edit handler currently targets, not a node passed
        // in.
        designer.getNavTreePanel().getEditActionHandler().doRename();
    }
}
