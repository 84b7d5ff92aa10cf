package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.navtree.model.ProtectResourceOptionDialog;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

import org.jspecify.annotations.Nullable;

/**
 * Modules can add these to the designer, and they will be populated in the Resource Workspace
 * panel of the designer.
 */
public interface ResourceWorkspace {

    JComponent getWorkspace();

    /**
     * This should be the key of the localized ResourceWorkspace name.
     */
    String getKey();

    MenuBarMerge getMenu();

    /**
     * May return null, so callers must handle a workspace that has no toolbars.
     */
    @Nullable List<CommandBar> getToolbars();

    Collection<ResourceWorkspaceFrame> getFrames();

    EditActionHandler getEditActionHandler();

    void resetFrames(final DockingManager dockingManager, final DockableBarManager toolbarManager);

    void onActivation();

    void onDeactivation();

    /**
     * Checks whether the resource may be opened. A protected resource is unprotected if the user is allowed
     * to and agrees; otherwise an error is shown to users without that permission.
     */
    static boolean shouldOpen(ResourcePath resourcePath, DesignerContext context) {
        DesignableProject designableProject = context.getProject();
        // Resources that are not protected open at once, with no dialog and no permission check.
        if (designableProject.isProtected(resourcePath)) {
            if (context.canEditResourceProtection()) {
                if (ProtectResourceOptionDialog.shouldUnprotect()) {
                    // This clears protection on the project itself, not just for this open.
                    // Declining the dialog leaves it protected and blocks opening.
                    designableProject.setProtected(resourcePath, false);
                } else {
                    return false;
                }
            } else {
                // Users without the permission see an error and cannot open a protected resource.
                ErrorUtil.showError(BundleUtil.get().getString("Permissions.ResourceCommitWarning"));
                return false;
            }
        }
        return true;
    }

    /**
     * An optional method whose stub we can implement as needed.
     */
    default void dispose() {}
}
