/*
 * Hosts the editor tabs for project script modules and for each gateway event script type, picking
 * the editor class from the resource type. Tabs can be moved into a separate floating frame. The
 * frame's focus listener, open and floatEditor report selections to the workspace listeners
 * themselves, so a floating editor can still be reported as selected. Script tabs get their
 * compile listeners re-added when floated and on activation, and every editor is committed on
 * deactivation. locate turns gateway script locations, given as a function kind and script name,
 * into resource paths before delegating.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.script.UpdateScriptConfig;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScheduledScript;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.designer.location.Location;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.GatewayEventScriptNode;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.MutableNavTreeNode;
import com.garvozo.ignition.designer.scripteditor.GatewayEventScriptType;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceDescriptor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedWorkspaceListener;
import com.garvozo.ignition.designer.workspacewelcome.RecentlyModifiedTablePanel;
import com.garvozo.ignition.designer.workspacewelcome.ResourceBuilderDelegate;
import com.garvozo.ignition.designer.workspacewelcome.ResourceBuilderPanel;
import com.garvozo.ignition.designer.workspacewelcome.WorkspaceWelcomePanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ScriptWorkspace extends TabbedResourceWorkspace {
    public static final String SCRIPT_WORKSPACE_KEY = "script-workspace";

    private final FloatingFrameEditor floatingTabFrame;
    private final boolean showGatewayEvents;
    /**
     * Set only when gateway events are shown; its uses check showGatewayEvents or null first,
     * except migrateEventScripts, which asserts it.
     */
    private final @Nullable GatewayEventScriptNode eventScriptNode;

    public ScriptWorkspace(DesignerContext context, boolean showGatewayEvents) {
        super(context, createResourceDescriptor());
        this.showGatewayEvents = showGatewayEvents;
        floatingTabFrame = new FloatingFrameEditor(this);
        floatingTabFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowDeactivated(WindowEvent e) {
                // When the floating frame loses focus, report the workspace's selected editor to the listeners,
                // unless that editor is one of the floating ones.
                ResourceEditor<?> selected = getSelectedEditor();
                if (selected != null && !floatingTabFrame.getEditors().contains(selected)) {
                    for (TabbedWorkspaceListener listener : listeners) {
                        listener.editorSelected(selected);
                    }
                }
            }
        });

        if (this.showGatewayEvents) {
            eventScriptNode = new GatewayEventScriptNode(this);
        } else {
            eventScriptNode = null;
        }
    }

    /**
     * Migration runs before the node is expanded and selected; without gateway events this does
     * nothing.
     */
    public void showEventScripts() {
        if (eventScriptNode != null) {
            migrateEventScripts();
            eventScriptNode.expandAndSelect();
        }
    }

    /**
     * Callers must only use this when gateway events are shown; otherwise eventScriptNode is null
     * and the call fails at the assert or the dereference after it.
     */
    public void migrateEventScripts() {
        assert eventScriptNode != null;
        if (eventScriptNode.needsMigration()) {
            eventScriptNode.migrateLegacyConfig();
        }
    }

    @Override
    protected Optional<JComponent> createWorkspaceHomeTab() {
        // The home tab holds a builder for new scripts and a recently modified table, both opening
        // the chosen resource through this workspace's open.
        return Optional.of(new WorkspaceWelcomePanel(
            BundleUtil.i18n("ScriptWorkspace.Welcome.Title"),
            "/web/status/diag.running-scripts",
            "https://docs.example/83-docs-scripting-in-ignition"
        ) {
            @Override
            protected List<JComponent> createPanels() {
                return List.of(
                    new ResourceBuilderPanel(
                        context,
                        BundleUtil.i18n("ScriptWorkspace.Welcome.Noun"),
                        ModuleLibrary.RESOURCE_TYPE.rootPath(),
                        List.of(
                            ResourceBuilderDelegate.build(
                                ModuleLibrary.serializeScript("", ModuleLibrary.DEFAULT_HINT_SCOPE)
                            )
                        ),
                        ScriptWorkspace.this::open,
                        input -> (ModuleLibrary.validateFullPath(context.getScriptManager().getModules(), input)
                            ? null
                            : BundleUtil.i18n("NavTree.InvalidName.Script", input))
                    ),
                    new RecentlyModifiedTablePanel(
                        context,
                        createResourceFilter(),
                        BundleUtil.i18n("ScriptWorkspace.Welcome.Nouns"),
                        ScriptWorkspace.this::open
                    )
                );
            }
        });
    }

    @Override
    protected AbstractNavTreeNode createRootNavTreeNode() {
        return new ScriptPackageNode.ScriptsRootFolder(context, this);
    }

    @Override
    protected ResourceFilter createResourceFilter() {
        // Covers module library scripts plus every gateway event script resource type, so both
        // kinds belong to this workspace.
        ResourceFilter.Builder builder = ResourceFilter.newBuilder().addResourceType(descriptor.getResourceType());
        builder.addResourceTypes(GatewayEventScriptType.BY_RESOURCE_TYPE.keySet());
        return builder.build();
    }

    @Override
    public String getKey() {
        return SCRIPT_WORKSPACE_KEY;
    }

    @Override
    protected MutableNavTreeNode getNavTreeNodeParent() {
        return context.getProjectBrowserRoot().getScriptFolder();
    }

    @Override
    protected void registerNavTreeNode() {
        super.registerNavTreeNode();
        // The gateway events node goes under the same script folder parent as the root node.
        if (showGatewayEvents) {
            getNavTreeNodeParent().addChild(eventScriptNode);
        }
    }

    @Override
    protected ResourceEditor<?> newResourceEditor(ResourcePath path) {
        // Module library paths get a ScriptTab, read-only when the project inherits the resource.
        // Other paths use the gateway event type registered for their resource type, and an
        // unknown type gives null.
        if (path.getResourceType().equals(ModuleLibrary.RESOURCE_TYPE)) {
            return new ScriptTab(this, path, getContext().getProject().isInherited(path));
        } else {
            GatewayEventScriptType editorType = GatewayEventScriptType.BY_RESOURCE_TYPE.get(path.getResourceType());
            return (editorType != null) ? editorType.createEditor(this, path) : null;
        }
    }

    @Override
    public void addNewResourceActions(ResourceFolderNode folder, JPopupMenu menu) {
    }

    @Override
    protected @Nullable JPopupMenu getTabPopupMenu(@Nullable ResourceEditor resourceEditor) {
        // Float and Float All go at positions 0 and 1, above the superclass entries, and only when
        // the menu was opened on an editor.
        JPopupMenu menu = super.getTabPopupMenu(resourceEditor);
        if (resourceEditor != null) {
            menu.insert(new AbstractAction("Float") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    floatEditor(resourceEditor);
                }
            }, 0);
            menu.insert(new AbstractAction("Float All") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    floatAllEditors();
                }
            }, 1);
        }
        return menu;
    }

    /**
     * Floats the given editor to the floating window.
     * @param editor the editor to float
     */
    private void floatEditor(ResourceEditor<?> editor) {
        // The editor joins the frame before its tab is removed, and an index of -1 means it has no
        // tab here, so nothing is removed. A script tab's compile listener is re-added, and the
        // frame is shown and selects it before listeners hear of the selection.
        floatingTabFrame.addEditor(editor);
        int index = indexOfComponent(editor);
        if (index >= 0) {
            removeTabAt(index);
        }
        if (editor instanceof ScriptTab scriptTab) scriptTab.addListener();
        floatingTabFrame.open();
        floatingTabFrame.selectEditor(editor);
        for (TabbedWorkspaceListener listener : listeners) {
            listener.editorSelected(editor);
        }
    }

    /**
     * Floats all currently open editors in this workspace.
     */
    private void floatAllEditors() {
        // Editors are collected first because each floatEditor removes a tab and shifts later
        // indices. With tabs A, B and C, removing A at index 0 moves B to index 0, so a loop at
        // index 1 would skip B. Components that are not resource editors are left in place.
        List<ResourceEditor<?>> editorsToFloat = new ArrayList<>();
        for (int i = 0; i < getTabCount(); i++) {
            Component component = getComponentAt(i);
            if (component instanceof ResourceEditor editor) {
                editorsToFloat.add(editor);
            }
        }
        for (ResourceEditor<?> editor : editorsToFloat) {
            floatEditor(editor);
        }
    }

    @Override
    public void open(ResourcePath path, Consumer<ResourceEditor> onNewResourceEditorConsumer) {
        // An editor already in the floating frame is selected there and the frame is brought to
        // front instead of opening a tab; otherwise the superclass opens the path.
        ResourceEditor<?> editor = editors.get(path);
        if (editor != null && floatingTabFrame.getEditors().contains(editor)) {
            for (TabbedWorkspaceListener listener : listeners) {
                listener.editorSelected(editor);
            }
            floatingTabFrame.selectEditor(editor);
            floatingTabFrame.toFront();
        } else {
            super.open(path, onNewResourceEditorConsumer);
        }
    }

    @Override
    public void close(ResourcePath path) {
        ResourceEditor<?> ed = editors.get(path);
        // The editor is disposed before the superclass closes the path, so a script tab drops its
        // compile listener and indexer registration first.
        if (ed != null) {
            ed.dispose();
        }
        super.close(path);
    }

    @Override
    public void dispose() {
        // The floating frame is closed only after the superclass has disposed the workspace.
        super.dispose();
        floatingTabFrame.close();
    }

    @Override
    public void onActivation() {
        // Compile listeners are re-added to every script tab, floating or not.
        for (ResourceEditor<?> editor : editors.values()) {
            if (editor instanceof ScriptTab scriptTab) scriptTab.addListener();
        }
    }

    @Override
    public void onDeactivation() {
        // Every editor is committed; script tabs skip the save when read-only.
        for (ResourceEditor<?> editor : editors.values()) {
            editor.commit();
        }
    }

    @Override
    public void locate(Location location) {
        // Gateway script locations name a function kind and, for event types holding many scripts,
        // a script name. startup, shutdown and project-update map to their type's root path, and
        // the others to a child named by the script.
        if (location.getResourceType().equals(ScriptConfig.RESOURCE_TYPE)) {
            String project = location.resourceId().getResourceCollectionName();
            String function = location.get("function");
            String script = location.get("script");
            ResourcePath path = switch (function) {
                // With no function, the location's own resource path is used.
                case null -> location.resourceId().getResourcePath();
                case "startup" -> ScriptConfig.StartupScript.RESOURCE_TYPE.rootPath();
                case "shutdown" -> ScriptConfig.ShutdownScript.RESOURCE_TYPE.rootPath();
                case "project-update" -> UpdateScriptConfig.RESOURCE_TYPE.rootPath();
                case "tag-change" -> ScriptConfig.TagChangeScriptEvent.RESOURCE_TYPE.childPath(script);
                case "timer-script" -> ScriptConfig.TimerScript.RESOURCE_TYPE.childPath(script);
                case "scheduled-script" -> ScheduledScript.RESOURCE_TYPE.childPath(script);
                case "message-handler" -> ScriptConfig.MessageHandlerScript.RESOURCE_TYPE.childPath(script);
                // An unrecognised function gives no path, and the location is then ignored.
                default -> null;
            };
            if (path != null) {
                // The mapped path is wrapped with the original project name into a fresh location
                // for the superclass.
                super.locate(new Location(TagReferenceLocation.builder(new ResourceId(project, path)).build()));
            }
        } else {
            super.locate(location);
        }
    }

    private static @NonNull ResourceDescriptor createResourceDescriptor() {
        // Describes the module library resource type this workspace edits; the root folder text
        // reuses the welcome title key.
        return ResourceDescriptor.builder()
            .resourceType(ModuleLibrary.RESOURCE_TYPE)
            .rootFolderText(BundleUtil.i18n("ScriptWorkspace.Welcome.Title"))
            .rootIcon(NavTreeIcon.createIcon("nav/script-library.png"))
            .icon(NavTreeIcon.createIcon("nav/script.png"))
            .nounKey("scripts.nounKey")
            .scope(7)
            .build();
    }
}
