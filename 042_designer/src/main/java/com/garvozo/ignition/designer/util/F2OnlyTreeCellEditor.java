package com.garvozo.ignition.designer.util;

import java.util.EventObject;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;

/**
 * Tree cell editor that starts only when asked to, by F2 (the tree's start-editing key) or a
 * rename command, and never from mouse clicks, so clicking a selected node selects and drags it as
 * usual.
 */
public class F2OnlyTreeCellEditor extends DefaultTreeCellEditor {

    public F2OnlyTreeCellEditor(JTree tree) {
        // No renderer is given, so the editing field is placed with no icon offset.
        super(tree, null);
    }

    /**
     * Editing started from a key or a command comes without an event; every mouse or other event
     * is refused.
     */
    @Override
    public boolean isCellEditable(EventObject event) {
        if (event != null) {
            return false;
        }
        // A request without an event still goes through the default editor's own checks.
        return super.isCellEditable(null);
    }
}
