/*
 * Builds the Swing popup for a context menu from the extension menu items in the callback
 * parameters. Each item becomes a Swing item by its type: submenus are built recursively, and
 * separators become menu separators. Clicking a plain or checkable item reports that item back
 * through the callback's select.
 */
package com.teamdev.jxbrowser.view.swing.internal.menu;

import com.teamdev.jxbrowser.browser.callback.ShowContextMenuCallback;
import com.teamdev.jxbrowser.menu.ContextMenuItem;
import com.teamdev.jxbrowser.menu.ContextMenuItemType;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public final class DefaultContextMenu extends ContextMenu {

    public DefaultContextMenu(BrowserView parent, ShowContextMenuCallback.Params params,
            ShowContextMenuCallback.Action callback) {
        super(parent, params, callback);
    }

    @Override
    protected void initialize(JPopupMenu popupMenu) {
        // Separators must be handled here, before createMenuItem, because createMenuItem throws
        // for the SEPARATOR type.
        for (ContextMenuItem item : params().extensionMenuItems()) {
            if (item.type() == ContextMenuItemType.SEPARATOR) {
                popupMenu.addSeparator();
            } else {
                popupMenu.add(createMenuItem(item));
            }
        }
    }

    private JMenuItem createMenuItem(ContextMenuItem menuItem) {
        ContextMenuItemType type = menuItem.type();
        if (type == ContextMenuItemType.ITEM) {
            return createSimpleMenuItem(menuItem);
        } else if (type == ContextMenuItemType.CHECKABLE_ITEM) {
            return createCheckedMenuItem(menuItem);
        } else if (type == ContextMenuItemType.SUB_MENU) {
            return createSubMenu(menuItem);
        } else {
            // Any type other than ITEM, CHECKABLE_ITEM and SUB_MENU lands here, including
            // SEPARATOR, so both callers filter separators out first.
            throw new IllegalArgumentException("Unsupported type: " + type);
        }
    }

    private JMenu createSubMenu(ContextMenuItem item) {
        JMenu result = new JMenu(item.text());
        // Nested items go back through createMenuItem, so submenus can be nested to any depth with
        // the same separator rule.
        for (ContextMenuItem contextMenuItem : item.items()) {
            if (contextMenuItem.type() == ContextMenuItemType.SEPARATOR) {
                result.addSeparator();
            } else {
                result.add(createMenuItem(contextMenuItem));
            }
        }
        return result;
    }

    private JMenuItem createSimpleMenuItem(ContextMenuItem item) {
        JMenuItem result = new JMenuItem(item.text());
        result.setEnabled(item.isEnabled());
        result.addActionListener(e -> callback().select(item));
        return result;
    }

    private JMenuItem createCheckedMenuItem(ContextMenuItem item) {
        // The checkbox starts in the item's checked state, and a click is reported the same way as
        // for a plain item, with the same ContextMenuItem.
        JCheckBoxMenuItem result = new JCheckBoxMenuItem(item.text(), item.isChecked());
        result.setEnabled(item.isEnabled());
        result.addActionListener(e -> callback().select(item));
        return result;
    }
}
