/*
 * Root merge that places ToolbarMerge bars into a container of toolbars. It gives each bar its own
 * separator group, so the inherited install orders bars by when they were added. This class draws
 * no separators between bars.
 */
package com.garvozo.ignition.designer.model.menu;

import javax.swing.JComponent;

/**
 * Like {@link MenuBarMerge}, but merges {@link ToolbarMerge}s into a container of toolbars.
 */
public class DockableBarMerge extends AbstractMenuMerge {
    // =================================================================================
    // ============================ Constructors =======================
    // =================================================================================

    public DockableBarMerge(String menuId) {
        // The root has no name. setMenuId only stores the id here because there are no groups yet;
        // add later copies it onto each bar.
        super(null);
        setMenuId(menuId);
    }

    // =================================================================================
    // ========================= Public Methods =====================
    // =================================================================================

    public void add(ToolbarMerge tbar) {
        // The post-increment gives each bar a new group id starting at 10000: the first bar gets
        // 10000 and the next gets 10001.
        add(currentImplicitGroup++, tbar);
    }

    @Override
    protected void addSeparator(JComponent menu) {
        // no-op
    }

    /**
     * This shouldn't be called.
     */
    @Override
    public JComponent createMenu() {
        // Install is given an existing container, so this class builds no component of its own.
        throw new UnsupportedOperationException();
    }
}
