/*
 * Hosts one ResourceEditor tab per open resource path and keeps the editors map, the tabs, the
 * registered listeners and the UI event bus in step through open and close. A project resource
 * listener, filtered to the descriptor's resource type, reacts to changes made elsewhere in the
 * project: it refreshes an open editor with new content, or closes it without committing when the
 * resource is deleted, becomes a folder or becomes inherited. The nav tree root node and an
 * optional, non-closable home tab are set up in a deferred call from the constructor. dispose
 * unregisters the project listener, drops listeners and editor entries, and removes every closable
 * tab.
 */
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.event.ResourceEditorEvent;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.MutableNavTreeNode;
import com.garvozo.ignition.designer.project.DesignerProjectResourceListener;
import com.garvozo.ignition.designer.project.InheritanceChangeOperation;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class TabbedResourceWorkspace extends JideTabbedPane implements ResourceWorkspace {


    protected final DesignerContext context;
    protected final ResourceDescriptor descriptor;

    /**
     * Keyed by resource path; an entry is added only by open() and removed only by close() or
     * dispose(), so isOpen and findEditor reflect exactly the editors opened through this class,
     * and the home tab never appears here.
     */
    protected final Map<ResourcePath, ResourceEditor> editors = new HashMap<>();
    /**
     * Copy-on-write, so a listener may add or remove listeners while a notification loop below is
     * iterating.
     */
    protected final List<TabbedWorkspaceListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Assigned only in registerNavTreeNode, so it is null until the deferred setup in the
     * constructor has run.
     */
    protected AbstractNavTreeNode rootNode;

    private final DesignerProjectResourceListener projectResourceFilter;

    protected TabbedResourceWorkspace(@Nonnull DesignerContext context, @Nonnull ResourceDescriptor resourceDescriptor) {
        // Tabs sit along the bottom and scroll instead of wrapping into extra rows.
        super(JTabbedPane.BOTTOM, JTabbedPane.SCROLL_TAB_LAYOUT);
        this.context = context;
        this.descriptor = resourceDescriptor;

        setShowCloseButton(true);
        setShowCloseButtonOnTab(true);
        setShowCloseButtonOnSelectedTab(true);

        setBoldActiveTab(true);
        setBackground(UIManager.getColor("InternalFrame.inactiveTitleBackground"));

        setCloseAction(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The close button acts on the selected tab; close(path) commits the editor before
                // removing it.
                ResourceEditor editor = (ResourceEditor) getSelectedComponent();
                close(editor.getResourcePath());
            }
        });


        addMouseListener(new CommonMouseAdapter() {
            protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
                ResourceEditor selectedEditor = null;

                // getTabAtLocation gives -1 when the click is not on a tab, which leaves
                // selectedEditor null.
                int selectedIndex = getTabAtLocation(point.x, point.y);

                if (selectedIndex > -1) {
                    Component tabComponent = getComponentAt(selectedIndex);
                    try {
                        // A tab that is not a ResourceEditor, such as the home tab, leaves
                        // selectedEditor null, and getTabPopupMenu then returns null so no menu is
                        // shown.
                        selectedEditor = (ResourceEditor) tabComponent;
                    } catch (ClassCastException cce) {
                        // Tab selection did not represent a ResourceEditor
                    }
                }

                JPopupMenu close = getTabPopupMenu(selectedEditor);
                if (close != null) {
                    close.show(TabbedResourceWorkspace.this, point.x, point.y);
                }
            }
        });


        // Note: JideTabbedPane, like JTabbedPane seems to fire selection events in two places: the model, and the
        //       tab pane itself. We need to keep track of the editors we've seen to avoid propagating duplicates.
        ChangeListener changeListener = new ChangeListener() {
            // One listener instance is registered on both the model and the pane, so this single
            // field is shared and a change reported by both sources reaches listeners once.
            private ResourceEditor previousSelection = null;

            @Override
            public void stateChanged(ChangeEvent e) {
                ResourceEditor editor = getSelectedEditor();
                // Reference comparison: switching to the home tab reports null once, and switching
                // back reports the editor again.
                if (editor != previousSelection) {
                    previousSelection = editor;
                    for (TabbedWorkspaceListener listener : listeners) {
                        listener.editorSelected(editor);
                    }
                }
            }
        };

        getModel().addChangeListener(changeListener);
        addChangeListener(changeListener);

        // register the nav tree node, then set up the home tab
        EDTUtil.invokeAfterJoin(() -> {
            // Runs the nav tree registration before the home tab setup; both call overridable
            // hooks.
            registerNavTreeNode();
            setupWorkspaceHomeTab();
        }, Thread.currentThread());

        this.projectResourceFilter =
            new DesignerProjectResourceListener() {

                // Limits the notifications below to resources of this workspace's descriptor type.
                final ResourceFilter filter = ResourceFilter.newBuilder()
                    .addResourceType(descriptor.getResourceType())
                    .build();

                // Creations are ignored; editors are only opened through open().
                @Override
                public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
                }

                @Override
                public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
                    for (ChangeOperation.ModifyResourceOperation diffOp : resources) {
                        // check if we have an editor for this resource modification; otherwise do nothing
                        ResourcePath editedResourcePath = diffOp.getResourceId().getResourcePath();
                        findEditor(editedResourcePath).ifPresent(
                            (resourceEditor) -> {
                                // A resource that is now a folder cannot stay in a resource
                                // editor, so its tab is closed without committing, discarding
                                // unsaved edits.
                                if (diffOp.getResource().isFolder()) {
                                    close(diffOp.getResourceId().getResourcePath(), false);
                                } else {
                                    // otherwise, update this resource contents on the resource editor
                                    resourceEditor.updateResource(diffOp.getResource());
                                }
                            }
                        );
                    }
                }

                @Override
                public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
                    // close(path, false) does nothing for paths with no open editor, so deletions
                    // of unopened resources are harmless.
                    for (ChangeOperation.DeleteResourceOperation diffOp : signatures) {
                        // close editor if it's there; do not commit
                        close(diffOp.getResourceId().getResourcePath(), false);
                    }
                }

                @Override
                public void resourcesInheritanceChanged(List<InheritanceChangeOperation> changes) {

                    for (InheritanceChangeOperation op : changes) {
                        ResourcePath path = op.getResourceId().getResourcePath();
                        // Only a resource switching to inherited is closed, without commit; one
                        // that stops being inherited stays open.
                        if (isOpen(path) && op.isInherited()) {
                            close(path, false);
                        }
                    }

                }

                @Override
                @Nonnull
                public ResourceFilter getResourceFilter() {
                    return filter;
                }
            };

        // Registered with the project for the lifetime of the workspace; dispose removes it.
        context.getProject().addProjectResourceListener(projectResourceFilter);


    }

    /**
     * By default, if {@link #createWorkspaceHomeTab()} is implemented to return a non-empty {@link Optional}
     * it will configure it with the icon according to the {@link ResourceDescriptor}.
     * Override the setupWorkspaceHomeTab method to provide additional things like tooltip info or context menus.
     */
    protected void setupWorkspaceHomeTab() {
        // Adds the tab with an empty title and the descriptor's nav root icon; when the hook
        // returns empty, no home tab exists.
        createWorkspaceHomeTab().ifPresent(panel -> {
            addTab("", descriptor.getNavRootIcon(), panel);

            // Index 0 assumes the home tab is the first tab added; marking it non-closable hides
            // its close button and makes dispose keep it.
            setTabClosableAt(0, false);
        });
    }

    protected Optional<JComponent> createWorkspaceHomeTab() {
        return Optional.empty();
    }

    public void addTabbedWorkspaceListener(TabbedWorkspaceListener listener) {
        listeners.add(listener);
    }

    public void removeTabbedWorkspaceListener(TabbedWorkspaceListener listener) {
        listeners.remove(listener);
    }

    /**
     * As a side effect, it also sets the rootNode in the NavTree
     */
    protected void registerNavTreeNode() {
        // createRootNavTreeNode is the hook; by default a ResourceFolderNode is attached under the
        // project browser root.
        rootNode = createRootNavTreeNode();
        this.getNavTreeNodeParent().addChild(rootNode);
    }

    protected MutableNavTreeNode getNavTreeNodeParent() {
        return this.context.getProjectBrowserRoot();
    }

    public AbstractNavTreeNode getRootNode() {
        return rootNode;
    }

    protected AbstractNavTreeNode createRootNavTreeNode() {
        return new ResourceFolderNode(this.context, this);
    }

    public DesignerContext getContext() {
        return context;
    }

    public ResourceDescriptor getDescriptor() {
        return descriptor;
    }

    public Optional<ResourceEditor> findEditor(ResourcePath path) {
        return Optional.ofNullable(editors.get(path));
    }

    public boolean isOpen(ResourcePath path) {
        return editors.containsKey(path);
    }

    public void open(ResourcePath path) {
        // An already open path is only brought to front; no events fire.
        if (editors.containsKey(path)) {            // don't reopen, just make active
            setSelectedComponent(editors.get(path));
        } else if (shouldOpen(path)) {
            ResourceEditor editor = newResourceEditor(path);
            // A subclass may return null to decline, in which case no tab, map entry or event is
            // created.
            if (editor != null) {
                editors.put(path, editor);
                addTab(editor.getTabTitle(), editor);

                // Order: map entry, tab, editorOpened, selection (which fires editorSelected
                // through the change listener), then the bus event, so listeners see the editor as
                // opened before it is selected.
                for (TabbedWorkspaceListener listener : listeners) {
                    listener.editorOpened(editor);
                }
                setSelectedComponent(editor);

                context.getUIEventBus().post(ResourceEditorEvent.opened(path));
            }
        }
    }

    private boolean shouldOpen(ResourcePath path) {
        return getContext().getResourceEditManager().confirmConcurrentEdit(this, path);
    }

    public void close(ResourcePath path) {
        close(path, true);
    }

    public void close(ResourcePath path, boolean commit) {
        // An unknown path is ignored with no listener or bus events.
        if (editors.containsKey(path)) {
            ResourceEditor resourceEditor = editors.remove(path);
            // Committing happens while the tab is still present and before any listener hears of
            // the close.
            if (commit) {
                resourceEditor.commit();
            }

            for (TabbedWorkspaceListener listener : listeners) {
                listener.editorWillClose(resourceEditor);
            }

            // indexOfComponent returns -1 if the component is no longer in the pane, in which case
            // removal is skipped but the closed events still fire.
            int index = indexOfComponent(resourceEditor);
            if (index != -1) {
                removeTabAt(index);
            }

            for (TabbedWorkspaceListener listener : listeners) {
                listener.editorClosed(resourceEditor);
            }

            context.getUIEventBus().post(ResourceEditorEvent.closed(path));
        }

    }

    public void commit(ResourcePath path) {
        ResourceEditor editor = editors.get(path);
        if (editor != null) {
            editor.commit();
        }
    }

    @Nullable
    public ResourceEditor getSelectedEditor() {
        Component selectedComponent = getSelectedComponent();
        if (selectedComponent instanceof ResourceEditor) {
            return (ResourceEditor) selectedComponent;
        } else {
            return null;
        }
    }
    
    public Collection<ResourceEditor> getEditors() {
        // Returns a copy, so callers may close editors while iterating without touching the live
        // map.
        return new ArrayList<>(editors.values());
    }            

 
    public void commitAll() {
        for (ResourceEditor editor : editors.values()) {
            editor.commit();
        }
    }

    protected abstract ResourceEditor newResourceEditor(ResourcePath path);
            
    /**
     * Implementers can decide which action handlers to append to the context menu here.
     */
    public abstract void addNewResourceActions(ResourceFolderNode context, JPopupMenu jPopupMenu);

    @Override
    public EditActionHandler getEditActionHandler() {
        // The defaults below give no edit handler, menu, toolbars or frames; subclasses override
        // what they provide.
        return null;
    }

    @Override
    public JComponent getWorkspace() {
        return this;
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

    @Nullable
    protected JPopupMenu getTabPopupMenu(@Nullable final ResourceEditor resourceEditor) {
        // Stays null when no editor was clicked, telling the mouse handler to show nothing.
        JPopupMenu menu = null;
        if (resourceEditor != null) {

            menu = new JPopupMenu(BundleUtil.i18n("words.close"));

            menu.add(
                new AbstractAction(BundleUtil.i18n("words.close")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        close(resourceEditor.getResourcePath());
                    }
                }
            );

            AbstractAction closeOthers = new AbstractAction(BundleUtil.i18n("words.closeothers")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Works on a copy because each close() removes from editors; every other
                    // editor is closed with commit, the clicked one is kept.
                    List<ResourceEditor> toClose = new ArrayList<>(getEditors());
                    toClose.remove(resourceEditor);
                    toClose.forEach(editor -> close(editor.getResourcePath()));
                }
            };

            // Enabled only when at least one other editor is open, e.g. 1 editor gives disabled, 2
            // gives enabled.
            closeOthers.setEnabled(editors.size() > 1);
            menu.add(closeOthers);

            menu.add(
                new AbstractAction(BundleUtil.i18n("words.closeall")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Snapshots the keys first since close mutates the map; every editor is
                        // committed and closed, each firing its own events.
                        new ArrayList<>(editors.keySet()).forEach(TabbedResourceWorkspace.this::close);
                    }
                }
            );

        }

        return menu;
    }

    // convenience default implementations
    public void resetFrames(DockingManager dockingManager, DockableBarManager barManager) {}
    public void onActivation() {}
    public void onDeactivation() {}

    @Override
    public void dispose() {
        // The project may already be gone at dispose time, so unregistering is skipped then.
        Project project = context.getProject();
        if (project != null) {
            project.removeProjectResourceListener(projectResourceFilter);
        }
        // Listeners and map entries are dropped before the tabs go, so no editorClosed events or
        // bus events are sent and editors are not committed.
        listeners.clear();
        editors.clear();
        // Iterates backwards so removing a tab does not shift the indices still to visit; the
        // non-closable home tab is kept.
        for (int i = getTabCount() - 1; i >= 0; i--) {
            if (isTabClosableAt(i)) {
                removeTabAt(i);
            }
        }
    }
    
}
