// Stand-in for the engine's context menu item.
package com.teamdev.jxbrowser.menu;

import java.util.List;

/**
 * An item of a context menu: a command, a check box, a sub-menu or a separator.
 */
public interface ContextMenuItem {

    ContextMenuItemType type();

    String text();

    boolean isEnabled();

    boolean isChecked();

    /**
     * @return the items of a sub-menu
     */
    List<ContextMenuItem> items();
}
