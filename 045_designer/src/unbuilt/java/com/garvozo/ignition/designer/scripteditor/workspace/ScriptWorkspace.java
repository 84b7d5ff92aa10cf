/*
 * Keeps the designer's script editing state in two maps: one from resource path to open tab, and
 * one from tab to the editor showing it, which is either the workspace panel or the floating
 * frame. openScript creates tabs and chooses their parent editor, floatTab and unFloatTab move
 * tabs between the two editors, and closeScript or notifyTabClosed remove a tab from both maps.
 * Saving writes each editable tab's text back to the project. A project listener pushes outside
 * modifications into open tabs and closes tabs whose resources are deleted. Selection changes
 * reach registered ScriptWorkspaceListener instances through fireSelectionChange.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.designer.event.ResourceEditorEvent;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;
import com.garvozo.ignition.designer.project.SuppressibleProjectResourceListener;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.swing.JComponent;
import javax.swing.event.EventListenerList;

import org.apache.commons.lang3.StringUtils;

/**
 Holds all the UI components needed to show the scripting interface.  Controls the flow of scripts being
 opened, added to panels, and saved.
 */
public class ScriptWorkspace implements ResourceWorkspace {
    /**
     * Key returned by getKey to identify this workspace.
     */
    public static final String SCRIPT_WORKSPACE_KEY = "script-workspace";

    private final DesignerContext context;
    private final ScriptPackageNode projectRootNode;

    private final WorkspaceEditor workspaceEditor;
    private final FloatingFrameEditor frameEditor;

    // Used to keep track of all currently open tabs
    private final Map<ResourcePath, ScriptTab> openScripts;

    // Maps from which tab is being shown to which Editor is that tab's parent
    private final Map<ScriptTab, ScriptWorkspaceEditor> tabToEditor;
    /**
     * Holds the ScriptWorkspaceListener registrations that fireSelectionChange walks.
     */
    private final EventListenerList listenerList = new EventListenerList();

    /**
     * Set by onActivation and cleared by onDeactivation. It decides whether new or reselected tabs
     * go to the floating frame instead of the workspace panel, and whether refreshSelectedScripts
     * re-fires the workspace panel's selection.
     */
    private boolean activated;

    public ScriptWorkspace(DesignerContext context) {
        this.context = context;
        projectRootNode = new ScriptPackageNode.ScriptsRootFolder(context, this);
        frameEditor = new FloatingFrameEditor(this);
        workspaceEditor = new WorkspaceEditor(this);
        openScripts = new HashMap<>();
        tabToEditor = new HashMap<>();

        DesignableProject project = context.getProject();
        assert project != null;
        // Field initializers run before the constructor body, so scriptChangeListener is already
        // built when it is registered here; shutdown removes it again.
        project.addProjectResourceListener(scriptChangeListener);
    }

    // Listens for changes to open scripts, to be applied in real-time
    private final SuppressibleProjectResourceListener scriptChangeListener = new SuppressibleProjectResourceListener(
        new ProjectResourceListener() {

            @Override
            public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            }

            @Override
            public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
                // Only resources with an open tab are touched. That tab receives the deserialized
                // new text and a freshly computed inherited flag.
                for (ChangeOperation.ModifyResourceOperation diffOp : resources) {
                    ScriptTab openTab = openScripts.get(diffOp.getResource().getResourcePath());
                    if (openTab != null) {
                        ResourcePath path = diffOp.getResourceId().getResourcePath();
                        String newScript = ModuleLibrary.deserializeScript(diffOp.getResource());
                        openTab.updateTab(path, newScript, isInherited(path));
                    }
                }
            }

            @Override
            public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
                for (ChangeOperation.DeleteResourceOperation diffOp : signatures) {
                    // closeScript returns at once for paths with no open tab, so deleting a script
                    // that is not open has no effect here.
                    closeScript(diffOp.getResourceId().getResourcePath());
                }
            }

            @Nonnull
            @Override
            public ResourceFilter getResourceFilter() {
                // Limits the notifications to script library resources.
                return ResourceFilter.newBuilder().addResourceType(ModuleLibrary.RESOURCE_TYPE).build();
            }
        }
    );



    // BEGIN WORKSPACE INTERFACE

    @Override
    public JComponent getWorkspace() {
        return workspaceEditor;
    }

    @Override
    public String getKey() {
        return SCRIPT_WORKSPACE_KEY;
    }

    @Override
    public MenuBarMerge getMenu() {
        return null;
    }

    @Override
    public List<CommandBar> getToolbars() {
        return Collections.emptyList();
    }

    @Override
    public Collection<ResourceWorkspaceFrame> getFrames() {
        return Collections.emptyList();
    }

    @Override
    public EditActionHandler getEditActionHandler() {
        return null;
    }

    @Override
    public void resetFrames(DockingManager dockingManager, DockableBarManager barManager) {
        // nothing to do
    }

    @Override
    public void onActivation() {
        activated = true;
    }

    @Override
    public void onDeactivation() {
        activated = false;
    }

    // END WORKSPACE INTERFACE

    public boolean isActive() {
        return activated;
    }

    public boolean isFrameEditorOpen() {
        return frameEditor.isOpen();
    }

    public DesignerContext getDesignerContext() {
        return context;
    }

    // START WORKSPACE METHODS

    public void setupProjectNavNode() {
        // Attaches the scripts root node under the project browser's script folder.
        context.getProjectBrowserRoot().getScriptFolder().addChild(projectRootNode);
    }

    public void showWorkspace() {
        projectRootNode.select();
        projectRootNode.expand();
    }

    public void openScript(ResourcePath resourcePath) {
        openScript(resourcePath, isInherited(resourcePath));
    }

    public void openScript(ResourcePath id, boolean readOnly) {
        // An inherited script is always opened read-only, whatever the caller passes.
        readOnly |= isInherited(id);

        // An already open script is only brought forward and never gets a second tab.
        if (isScriptOpen(id)) {
            selectScript(id);
        } else {
            try {
                // Read-only tabs skip the concurrent edit confirmation. For an editable tab, a
                // false answer leaves nothing opened. A missing resource shows an error dialog
                // instead.
                if (readOnly || context.getResourceEditManager().confirmConcurrentEdit(null, id)) {
                    ScriptTab newTab = createTab(id, readOnly);
                    // If the workspace isn't active and the floating panel is open, make that the parent
                    tabToEditor.put(newTab, (!activated && frameEditor.isOpen()) ? frameEditor : workspaceEditor);
                    // The parent is recorded before opening. Example of the choice above: when the
                    // workspace is active, or inactive with the frame closed, the tab goes to
                    // workspaceEditor; only an inactive workspace with the frame open picks
                    // frameEditor.
                    tabToEditor.get(newTab).openTab(newTab);
                }
            } catch (ResourceNotFoundException e) {
                ErrorUtil.showError(e);
            }
        }
    }

    /**
     * Reassigns the parent in the map before moving the tab, so the map agrees with where the tab
     * is shown, then reports the tab as selected.
     */
    public void unFloatTab(ScriptTab tab) {
        tabToEditor.put(tab, workspaceEditor);
        frameEditor.closeTab(tab);
        workspaceEditor.openTab(tab);
        fireSelectionChange(tab);
    }

    /**
     * Mirror of unFloatTab; the floating frame is opened on demand before it receives the tab.
     */
    public void floatTab(ScriptTab tab) {
        tabToEditor.put(tab, frameEditor);
        workspaceEditor.closeTab(tab);
        if (!frameEditor.isOpen()) {
            frameEditor.open();
        }

        frameEditor.openTab(tab);
        fireSelectionChange(tab);
    }

    // Pass the resource path to see if a script is inherited or not
    private boolean isInherited(ResourcePath id) {
        return context.getProject().isInherited(id);
    }

    // Creates a new tab for the resource and registers it as open
    private ScriptTab createTab(@Nonnull ResourcePath id, boolean readOnly) throws ResourceNotFoundException {
        // An absent resource raises ResourceNotFoundException. Otherwise the tab is registered in
        // openScripts and an opened event is posted before the caller assigns a parent editor.
        return context.getProject().getResource(id).map(r -> {
            String script = ModuleLibrary.deserializeScript(r);
            ScriptTab tab = new ScriptTab(this, context, r, script, readOnly);
            if (!readOnly) {
                // Only editable tabs receive the script manager's hint map.
                tab.getEditor().setScriptHintMap(context.getScriptManager().getHintsMap());
            }
            openScripts.put(id, tab);
            notifyTabOpened(tab);
            return tab;
        }).orElseThrow(ResourceNotFoundException::new);
    }

    public void closeScript(ResourcePath resourceId) {
        ScriptTab tab = openScripts.get(resourceId);
        if (tab == null) {
            return;
        }

        // A tab with no parent editor is not shut down, but notifyTabClosed still drops it from
        // both maps and posts the closed event.
        ScriptWorkspaceEditor editor = tabToEditor.get(tab);
        if (editor != null) {
            editor.closeTab(tab);
            tab.shutDown();
        }

        notifyTabClosed(tab);
    }

    private void notifyTabOpened(ScriptTab tab) {
        context.getUIEventBus().post(ResourceEditorEvent.opened(tab.getId()));
    }

    /**
     * WorkspaceEditor's close action also calls this after removing the tab from its pane itself.
     * It clears the tab from both maps, then posts the closed event.
     */
    public void notifyTabClosed(ScriptTab tab) {
        tabToEditor.remove(tab);
        openScripts.remove(tab.getId());
        context.getUIEventBus().post(ResourceEditorEvent.closed(tab.getId()));
    }

    public void selectWelcomeTab() {
        workspaceEditor.selectWelcomeTab();
    }

    public void selectScript(ResourcePath id) {
        ScriptTab tab = openScripts.get(id);

        // openScript calls this only for an id that is already open. A tab in the workspace panel
        // is moved to the frame when the workspace is inactive and the frame is open; otherwise
        // the tab is reopened in its current editor.
        boolean reopenInFrame = !activated &&
            frameEditor.isOpen() &&
            tabToEditor.get(tab) == workspaceEditor;

        if (reopenInFrame) {
            floatTab(tab);
        } else {
            tabToEditor.get(tab).openTab(tab);
        }
    }

    public boolean isScriptOpen(ResourcePath id) {
        return openScripts.containsKey(id);
    }

    /**
     Updates the paths of all open tabs and re-fires the current selection of the visible editors.
    */
    public void refreshSelectedScripts() {
        // Every tab that has a parent editor refreshes its path.
        for (ScriptTab tab : tabToEditor.keySet()) {
            tab.updatePath();
        }

        // Only editors currently shown re-fire their selection: the workspace panel when active,
        // and the frame when open.
        if (activated) {
            workspaceEditor.updateTabSelection();
        }

        if (frameEditor.isOpen()) {
            frameEditor.updateTabSelection();
        }
    }

    /*
     Dispatches the currently selected code to the registered Listeners
    */
    public void fireSelectionChange(ScriptTab tab) {
        if (tab != null) {
            fireSelectionChange(tab.getId());
        }
    }

    public void saveAll() {
        // save skips read-only tabs, so inherited scripts are never written.
        openScripts.values().forEach(this::save);
    }

    public void save(ResourcePath path) {
        // Paths with no open tab are ignored.
        Optional.ofNullable(openScripts.get(path)).ifPresent(this::save);
    }

    public void save(ScriptTab tab) {
        if (tab != null && !tab.isReadOnly()) {
            updateResource(tab.getId(), tab.getScript());
        }
    }

    private void updateResource(ResourcePath id, String script) {
        try {
            // The change listener is disabled while writing, so this save is not delivered back to
            // the open tab as an outside modification. The finally block re-enables it even when
            // the resource is missing.
            scriptChangeListener.setEnabled(false);
            // The tab's text replaces the resource's code.py data.
            context.getProject().modifyResource(id, b -> b.putData("code.py", toBytes(script)));
        } catch (ResourceNotFoundException e) {
            ErrorUtil.showError(e);
        } finally {
            scriptChangeListener.setEnabled(true);
        }
    }

    private static byte[] toBytes(String script) {
        // Script should always end in  newline, so one will be added if it doesn't.
        script = StringUtils.defaultString(script, "\n");
        script = String.valueOf(script.endsWith("\n") ? script : script + "\n");
        // The stored bytes are UTF-8.
        return script.getBytes(StandardCharsets.UTF_8);
    }

    public void addWorkspaceChangeListener(ScriptWorkspaceListener listener) {
        listenerList.add(ScriptWorkspaceListener.class, listener);
    }

    public void removeWorkspaceChangeListener(ScriptWorkspaceListener listener) {
        listenerList.remove(ScriptWorkspaceListener.class, listener);
    }

    // Meant to be used to ensure the floating panel gets cleaned up on shutdown
    public void shutdown() {
        // Closes the floating frame and detaches the project listener registered in the
        // constructor.
        frameEditor.close();
        context.getProject().removeProjectResourceListener(scriptChangeListener);
    }

    public int getFloatingTabCount() {
        int count = 0;
        // Counts tabs whose parent is the frame. With three open tabs of which two are floating,
        // the result is 2.
        for (ScriptWorkspaceEditor e : tabToEditor.values()) {
            if (e == frameEditor) {
                count++;
            }
        }
        return count;
    }

    public void selectFrameEditor() {
        // Brings the floating frame window forward.
        frameEditor.toFront();
    }

    public void fireSelectionChange(ResourcePath id) {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores class and listener in alternating slots, so the loop steps by
        // two from the last pair; the most recently added listener is notified first.
        for (int i = listeners.length - 2; i >= 0; i -=2) {
            if (listeners[i] == ScriptWorkspaceListener.class) {
                ((ScriptWorkspaceListener) listeners[i+1]).resourceSelected(id);
            }
        }
    }

}
