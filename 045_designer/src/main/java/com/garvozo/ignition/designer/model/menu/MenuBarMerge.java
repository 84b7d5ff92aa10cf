/*
 * Root merge for a top-level JMenuBar. Each added JMenuMerge gets its own separator group. Install
 * rejects any other parent before the inherited merge finds or creates each named menu and
 * re-sorts the bar.
 */
package com.garvozo.ignition.designer.model.menu;

import javax.swing.JComponent;
import javax.swing.JMenuBar;

/**
 * Merges {@link JMenuMerge}s into a top-level {@link JMenuBar}.
 */
public class MenuBarMerge extends AbstractMenuMerge {
    // =================================================================================
    // ============================ Constructors ==============================
    // =================================================================================
    public MenuBarMerge(String menuId) {
        // super(null) leaves the root unnamed. setMenuId only stores the id because no groups
        // exist yet, and add later copies it onto each child menu.
        super(null);
        setMenuId(menuId);
    }

    // =================================================================================
    // ========================= Public Methods =====================
    // =================================================================================
    public void add(JMenuMerge menu) {
        // Group ids rise from 10000 with each add, so menus keep insertion order. add(int, item)
        // can place a menu elsewhere, for example in a lower group so that it sorts first.
        add(currentImplicitGroup++, menu);
    }

    /**
     * Menu bar entries get no separators, so this ignores the group changes that reCreate reports.
     */
    @Override
    protected void addSeparator(JComponent menu) {
        // no op
    }

    /**
     * This shouldn't be called.
     */
    @Override
    public JComponent createMenu() {
        throw new UnsupportedOperationException();
    }

    @Override
    public JComponent install(JComponent menu) {
        // Only install checks the parent type; uninstall is inherited unchanged.
        if (!(menu instanceof JMenuBar)) {
            throw new IllegalArgumentException("MenuMergeRoot only applicable for top-level menu bar.");
        }
        return super.install(menu);
    }
}
