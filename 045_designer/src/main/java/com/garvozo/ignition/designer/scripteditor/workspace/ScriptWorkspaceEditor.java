package com.garvozo.ignition.designer.scripteditor.workspace;

/*
  The idea is that there are multiple 'editors' that can open tabs.  The Floating Panel and the Workspace
*/
public interface ScriptWorkspaceEditor {

    /**
     * Re-announces the currently selected tab to the workspace's listeners.
     */
    void updateTabSelection();

    void closeTab(ScriptTab tab);

    void openTab(ScriptTab tab);
}
