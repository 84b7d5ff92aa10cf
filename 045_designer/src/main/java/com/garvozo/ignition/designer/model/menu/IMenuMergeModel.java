package com.garvozo.ignition.designer.model.menu;

import javax.swing.JComponent;

/**
 * Interface for all menu merge items.
 * <p>
 * Separate classes are used to merge in each type.
 *
 */
public interface IMenuMergeModel {

    /**
     * Merge this item into a menu.
     *
     * @param menu the menu parent that will contain this new menu item
     * @return the {@link JComponent} that was associated with this item.
     */
    public JComponent install(JComponent menu);

    /**
     * Reverse the install call.
     * <p>
     * Note that properties on the {@link JComponent} are NOT removed.
     *
     * @param menu the menu parent that contains the item
     */
    public void uninstall(JComponent menu);

}
