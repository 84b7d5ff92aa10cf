// Stand-in for the public enum ContextMenuItemType of the JxBrowser engine; its constants are those the
// engine's protocol enum (ContextMenuItemType.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.menu;

public enum ContextMenuItemType {
    ITEM,
    CHECKABLE_ITEM,
    SUB_MENU,
    SEPARATOR
}
