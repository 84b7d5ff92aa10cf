/*
 * No-op callbacks for editor selection, opening and closing, so implementers override only the
 * events they need.
 */
package com.garvozo.ignition.designer.tabbedworkspace;

/**
 * Listener for tabbed resource workspace events.
 */
public interface TabbedWorkspaceListener {

    default void editorSelected(ResourceEditor editor) {
    }

    default void editorOpened(ResourceEditor editor) {
    }

    default void editorClosed(ResourceEditor editor) {
    }

    default void editorWillClose(ResourceEditor editor) {
    }
}
