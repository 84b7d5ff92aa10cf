package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JComponent;

/**
 * Editing area registered through DesignerContext.registerResourceWorkspace. The menu, toolbars
 * and edit handler may be null, so callers must check each. Overriding dispose is optional, since
 * the default does nothing.
 */
public interface ResourceWorkspace {
    /**
     * Get the workspace component to display for the resource.
     */
    JComponent getWorkspace();

    /**
     * Get a key used to identify frames.
     */
    String getKey();

    /**
     * Gets the menu for this workspace. This is nullable.
     */
    MenuBarMerge getMenu();

    /**
     * Gets the toolbars for this workspace. This is nullable.
     */
    @Nullable
    List<CommandBar> getToolbars();

    /**
     * Gets the docking frames we should render.
     * Returns an empty collection if no frames are available.
     */
    Collection<ResourceWorkspaceFrame> getFrames();

    /**
     * Gets the edit action handler for this workspace.
     * This is nullable.
     */
    EditActionHandler getEditActionHandler();

    /**
     * Resets the frames associated with this workspace.
     * Should be an idempotent operation.
     */
    void resetFrames(DockingManager dockingManager, DockableBarManager toolbarManager);

    /**
     * Called when the workspace is shown.
     */
    void onActivation();

    /**
     * Called when the workspace is hidden.
     */
    void onDeactivation();

    /**
     * Called when this workspace should be disposed of.
     */
    default void dispose() {}
}
