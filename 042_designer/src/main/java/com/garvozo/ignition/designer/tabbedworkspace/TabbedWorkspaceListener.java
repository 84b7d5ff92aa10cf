/*
 * Callbacks fired while a tabbed workspace selects, opens, commits and closes editors; each
 * defaults to a no-op, so implementers override only what they need.
 */
package com.garvozo.ignition.designer.tabbedworkspace;

public interface TabbedWorkspaceListener {

    default void editorSelected(ResourceEditor editor) {
        // no-op
    }

    default void editorOpened(ResourceEditor editor) {
        // no-op
    }

    default void editorClosed(ResourceEditor editor) {
        // no-op
    }

    default void editorWillClose(ResourceEditor editor) {
        // no-op
    }

    /**
     * Fires during close even when no commit follows.
     */
    default void editorWillCommit(ResourceEditor editor) {
        // no-op
    }

}
