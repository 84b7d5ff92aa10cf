/*
 * Callback for being told that a script resource path was selected.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.EventListener;

public interface ScriptWorkspaceListener extends EventListener {
    void resourceSelected(ResourcePath resourcePath);
}
