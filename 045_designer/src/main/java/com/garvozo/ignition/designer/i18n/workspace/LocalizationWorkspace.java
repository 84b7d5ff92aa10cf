/*
 * Registers the translation workspace with the designer under a fixed key and supplies a
 * TranslationWorkspacePanel as its view. It contributes no menu, toolbars, frames or edit handler
 * and returns null for each. Activation refreshes the panel and deactivation saves it, so the
 * panel is saved each time the user leaves the workspace.
 */
package com.garvozo.ignition.designer.i18n.workspace;

import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;

import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;

public class LocalizationWorkspace implements ResourceWorkspace {

    /**
     * Key returned by getKey that identifies this workspace to the designer.
     */
    public static final String L10N_WORKSPACE_KEY = "localization-workspace";

    private DesignerContext context;
    private DesignerLocalizationManager mgr;
    private TranslationWorkspacePanel workspace;

    public LocalizationWorkspace(DesignerContext designerContext, DesignerLocalizationManager mgr) {
        this.context = designerContext;
        this.mgr = mgr;
        // The panel is built from the designer context alone; the manager passed in is kept
        // separately and exposed through mgr().
        workspace = new TranslationWorkspacePanel(designerContext);
    }

    public DesignerLocalizationManager mgr() {
        return mgr;
    }

    @Override
    public String getKey() {
        return L10N_WORKSPACE_KEY;
    }

    @Override
    public MenuBarMerge getMenu() {
        return null;
    }

    @Override
    public List<CommandBar> getToolbars() {
        return null;
    }

    @Override
    public Collection<ResourceWorkspaceFrame> getFrames() {
        return null;
    }

    @Override
    public EditActionHandler getEditActionHandler() {
        return null;
    }

    @Override
    public void resetFrames(DockingManager dockingManager, DockableBarManager dockableBarManager) {
    }

    @Override
    public JComponent getWorkspace() {
        return workspace;
    }

    @Override
    public void onActivation() {
        workspace.refresh();
    }

    @Override
    public void onDeactivation() {
        workspace.save();
    }
}
