/*
 * Callback that receives the resource path of each script tab the workspace reports as selected.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.common.project.resource.ResourcePath;

import java.util.EventListener;

public interface ScriptWorkspaceListener extends EventListener {

    void resourceSelected(ResourcePath id);

}
