/*
 * Keeps one editor tab per open resource path, tracked in a path-keyed map, plus an optional home
 * tab that cannot be closed. open and close keep the map, the tab pane, registered listeners and
 * the UI event bus in step. A project resource listener built in the constructor refreshes or
 * closes open editors when matching resources are modified, deleted or become inherited. The nav
 * tree node and home tab are set up through EDTUtil.invokeAfterJoin with the constructing thread
 * rather than inline. dispose unregisters the project listener and removes the closable tabs.
 */
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.WorkspaceManager;
import com.garvozo.ignition.designer.event.ResourceEditorEvent;
import com.garvozo.ignition.designer.location.Locatable;
import com.garvozo.ignition.designer.location.Location;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.MutableNavTreeNode;
import com.garvozo.ignition.designer.project.DesignerProjectResourceListener;
import com.garvozo.ignition.designer.project.InheritanceChangeOperation;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.swing.JideTabbedPane;

import java.awt.Component;
import java.awt.EventQueue;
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
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base class for workspaces that show one or more tabs with {@link ResourceEditor}s for each tab.
 * Subclasses are responsible for implementing different resource editors.
 */
public abstract class TabbedResourceWorkspace extends JideTabbedPane implements ResourceWorkspace, Locatable {

    protected final DesignerContext context;

    protected final ResourceDescriptor descriptor;

    /**
     * Open editors keyed by resource path; a path counts as open whenever it has an entry here,
     * and open checks separately whether the editor's tab is still in the pane.
     */
    protected final Map<ResourcePath, ResourceEditor> editors;

    /**
     * Copy-on-write, so a listener may add or remove listeners while a notification loop is
     * iterating without a ConcurrentModificationException.
     */
    protected final List<TabbedWorkspaceListener> listeners;

    /**
     * Stays null until the deferred registerNavTreeNode call runs.
     */
    protected AbstractNavTreeNode rootNode;

    /**
     * Kept in a field so dispose can unregister the same instance that the constructor registered.
     */
    private final DesignerProjectResourceListener projectResourceFilter;

    protected TabbedResourceWorkspace(@NonNull DesignerContext context, @NonNull ResourceDescriptor resourceDescriptor) {
        // Tabs sit along the bottom edge and scroll instead of wrapping when there are many.
        super(JideTabbedPane.BOTTOM, JideTabbedPane.SCROLL_TAB_LAYOUT);

        editors = new HashMap<>();
        listeners = new CopyOnWriteArrayList<>();
        this.context = context;
        descriptor = resourceDescriptor;

        setShowCloseButton(true);
        setShowCloseButtonOnTab(true);
        setShowCloseButtonOnSelectedTab(true);
        setBoldActiveTab(true);
        setBackground(UIManager.getColor("InternalFrame.inactiveTitleBackground"));
        // The close button acts on the selected tab and closes its resource with a commit, through
        // close(path).
        setCloseAction(new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                ResourceEditor editor = (ResourceEditor) getSelectedComponent();
                close(editor.getResourcePath());
            }
        });

        addMouseListener(new CommonMouseAdapter() {

            protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {

                // getTabAtLocation gives -1 when the click is off every tab, and then the menu is
                // asked for with a null editor.
                int selectedIndex = getTabAtLocation(point.x, point.y);

                ResourceEditor selectedEditor = null;
                if (selectedIndex > -1) {
                    Component tabComponent = getComponentAt(selectedIndex);
                    // A tab that is not a ResourceEditor, such as the home tab, leaves
                    // selectedEditor null.
                    try {
                        selectedEditor = (ResourceEditor) tabComponent;
                    } catch (ClassCastException cce) {
                        // ignore, not a resource editor tab (e.g. the workspace home tab)
                    }
                }

                // A null menu from getTabPopupMenu means nothing is shown.
                JPopupMenu close = getTabPopupMenu(selectedEditor);
                if (close != null) {
                    close.show(TabbedResourceWorkspace.this, point.x, point.y);
                }
            }
        });

        // One instance is registered on both the model and the pane, so the same change can arrive
        // twice; remembering the last editor means listeners hear editorSelected only on a real
        // change, including editorSelected(null) when the home tab is selected.
        ChangeListener changeListener = new ChangeListener() {

            private ResourceEditor previousSelection = null;

            public void stateChanged(ChangeEvent e) {
                ResourceEditor editor = getSelectedEditor();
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

        EDTUtil.invokeAfterJoin(() -> {
            registerNavTreeNode();
            setupWorkspaceHomeTab();
        }, Thread.currentThread());

        projectResourceFilter = new DesignerProjectResourceListener() {
            // Built once when the listener is created, from the overridable createResourceFilter;
            // getResourceFilter returns this same instance every time.
            final ResourceFilter filter = createResourceFilter();

            @Override
            public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
                // pass
            }

            @Override
            public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
                // Only paths that are open are affected, because findEditor is empty for every
                // other path.
                for (ChangeOperation.ModifyResourceOperation diffOp : resources) {
                    findEditor(diffOp.getResourceId().getResourcePath())
                        .ifPresent(resourceEditor -> {
                            // A resource that is now a folder cannot be edited, so its editor is
                            // closed without a commit; otherwise the new resource is pushed into
                            // the open editor.
                            if (diffOp.getResource().isFolder()) {
                                // a folder can't be edited; close the editor without committing
                                close(diffOp.getResourceId().getResourcePath(), false);
                            } else {
                                resourceEditor.updateResource(diffOp.getResource());
                            }
                        });

                }
            }

            @Override
            public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
                // Deleted resources are closed without a commit; close does nothing for paths that
                // are not open.
                for (ChangeOperation.DeleteResourceOperation diffOp : signatures) {
                    close(diffOp.getResourceId().getResourcePath(), false);
                }
            }

            @Override
            public void resourcesInheritanceChanged(List<InheritanceChangeOperation> changes) {
                for (InheritanceChangeOperation op : changes) {
                    var path = op.getResourceId().getResourcePath();
                    // Only a change to inherited closes the editor; a change back to local is
                    // ignored.
                    if (isOpen(path) && op.isInherited()) {
                        close(path, false);
                    }
                }
            }

            @NonNull
            @Override
            public ResourceFilter getResourceFilter() {
                return filter;
            }
        };
        // Registered on the project here and removed again in dispose.
        context.getProject().addResourceListener(projectResourceFilter);
    }

    /**
     * By default the filter matches only the descriptor's resource type; subclasses can override
     * this to change which resources the listener sees.
     */
    protected ResourceFilter createResourceFilter() {
        return ResourceFilter.newBuilder()
            .addResourceType(descriptor.getResourceType())
            .build();
    }

    /**
     * The home tab is added with an empty title and the descriptor's nav root icon. Index 0 is
     * then marked not closable, and dispose keeps tabs that are not closable.
     */
    protected void setupWorkspaceHomeTab() {
        createWorkspaceHomeTab().ifPresent(panel -> {
            addTab(
                "",
                descriptor.getNavRootIcon(),
                panel
            );
            setTabClosableAt(0, false);
        });
    }

    /**
     * Override this method to create a custom home tab for the workspace. Return an Optional containing some component
     * to create a tab for it. Returns an empty optional by default.
     *
     * @return the optional component
     */
    protected Optional<JComponent> createWorkspaceHomeTab() {
        return Optional.empty();
    }

    public void addTabbedWorkspaceListener(TabbedWorkspaceListener listener) {
        listeners.add(listener);
    }

    public void removeTabbedWorkspaceListener(TabbedWorkspaceListener listener) {
        listeners.remove(listener);
    }

    protected void registerNavTreeNode() {
        // The parent comes from getNavTreeNodeParent, which is the project browser root unless
        // overridden.
        rootNode = createRootNavTreeNode();
        getNavTreeNodeParent().addChild(rootNode);
    }

    /**
     * Return a mutable nav tree node, the given {@link TabbedResourceWorkspace}'s {@link #rootNode} will
     * be added as a child to this.
     *
     * @return a {@link MutableNavTreeNode} to modify.
     */
    protected MutableNavTreeNode getNavTreeNodeParent() {
        return context.getProjectBrowserRoot();
    }

    public AbstractNavTreeNode getRootNode() {
        return rootNode;
    }

    protected AbstractNavTreeNode createRootNavTreeNode() {
        return new ResourceFolderNode(context, this);
    }

    public DesignerContext getContext() {
        return context;
    }

    public ResourceDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Empty when the path has no entry in the editor map.
     */
    public Optional<ResourceEditor> findEditor(ResourcePath path) {
        return Optional.ofNullable(editors.get(path));
    }

    public boolean isOpen(ResourcePath path) {
        return editors.containsKey(path);
    }

    /**
     * Opens without a callback for a newly created editor.
     */
    public void open(final ResourcePath path) {
        open(path, null);
    }


    public void open(final ResourcePath path, final Consumer<ResourceEditor> onNewResourceEditorConsumer) {
        // For a path that is already open, the existing tab is only selected, and only if its
        // editor is still a component of this pane.
        if (editors.containsKey(path)) {
            ResourceEditor<?> existing = editors.get(path);
            if (indexOfComponent(existing) >= 0) {
                // onNewResourceEditorConsumer won't be called if this editor is reopened.
                setSelectedComponent(existing);
            }
        } else if (shouldOpen(path)) {

            // the workspace may veto opening this resource
            if (!ResourceWorkspace.shouldOpen(path, context)) {
                return;
            }
            // newResourceEditor may return null; then nothing is added and no listener or event
            // fires. The concurrent-edit check in shouldOpen runs before the static
            // ResourceWorkspace veto.
            ResourceEditor editor = newResourceEditor(path);
            if (editor != null) {
                if (onNewResourceEditorConsumer != null) {
                    // The callback sees the editor before it is in the map or the pane.
                    onNewResourceEditorConsumer.accept(editor);
                }
                // Mapped before the tab is added and listeners are told, so an editorOpened
                // listener already sees isOpen(path) as true.
                editors.put(path, editor);

                String tabTitle = editor.getTabTitle();
                addTab(tabTitle, editor.getTabIcon(), editor, tabTitle);

                for (TabbedWorkspaceListener listener : listeners) {
                    listener.editorOpened(editor);
                }

                // Selecting after editorOpened lets the change listener send editorSelected for
                // the new editor.
                setSelectedComponent(editor);

                // The opened event is posted last, once the tab exists and is selected.
                context.getUIEventBus().post(ResourceEditorEvent.opened(path));
            }
        }
    }

    private boolean shouldOpen(ResourcePath path) {
        // Asks the resource edit manager to confirm a concurrent edit of this path; false stops
        // the open.
        return getContext().getResourceEditManager().confirmConcurrentEdit(this, path);
    }

    public void close(final ResourcePath path) {
        // Closes with a commit.
        close(path, true);
    }

    /**
     * Does nothing for paths that are not open.
     */
    public void close(ResourcePath path, boolean commit) {
        if (editors.containsKey(path)) {
            // The path is removed from the map first, so listeners see isOpen(path) as false, and
            // a nested close of the same path does nothing.
            ResourceEditor resourceEditor = editors.remove(path);

            for (TabbedWorkspaceListener listener : listeners) {
                // editorWillCommit fires even when commit is false.
                listener.editorWillCommit(resourceEditor);
            }

            if (commit) {
                resourceEditor.commit();
            }

            for (TabbedWorkspaceListener listener : listeners) {
                listener.editorWillClose(resourceEditor);
            }

            // The tab may already be gone, so it is removed only when it is found.
            int index = indexOfComponent(resourceEditor);
            if (index != -1) {
                removeTabAt(index);
            }

            // Disposable editors are disposed after their tab is removed and before editorClosed
            // fires.
            if (resourceEditor instanceof Disposable disposable) {
                disposable.dispose();
            }

            for (TabbedWorkspaceListener listener : listeners) {
                listener.editorClosed(resourceEditor);
            }

            context.getUIEventBus().post(ResourceEditorEvent.closed(path));
        }
    }

    /**
     * Does nothing when the path is not open; the editor stays open after committing.
     */
    public void commit(final ResourcePath path) {
        ResourceEditor editor = editors.get(path);
        if (editor != null) {
            editor.commit();
        }
    }

    /**
     * Returns null when nothing is selected or the selected tab is not an editor, such as the home
     * tab.
     */
    @Nullable
    public ResourceEditor getSelectedEditor() {
        Component selectedComponent = getSelectedComponent();
        if (selectedComponent instanceof ResourceEditor) {
            return (ResourceEditor) selectedComponent;
        }
        return null;
    }

    public Collection<ResourceEditor> getEditors() {
        // Returns a copy, so callers can close editors while they iterate over it.
        return new ArrayList<>(editors.values());
    }

    /**
     * Commits every open editor and leaves all tabs open.
     */
    public void commitAll() {
        for (ResourceEditor editor : editors.values()) {
            editor.commit();
        }
    }

    /**
     * Subclasses build the editor for a path; returning null cancels the open.
     */
    protected abstract ResourceEditor newResourceEditor(final ResourcePath path);

    public abstract void addNewResourceActions(ResourceFolderNode folderNode, JPopupMenu m);


    /* ********** ResourceWorkspace implementation ********** */

    public EditActionHandler getEditActionHandler() {
        // Returns null, so no edit action handler is contributed.
        return null;
    }

    public JComponent getWorkspace() {
        return this;
    }

    public MenuBarMerge getMenu() {
        // Returns null, so no menu is merged into the menu bar.
        return null;
    }

    public List<CommandBar> getToolbars() {
        return Collections.emptyList();
    }

    public Collection<ResourceWorkspaceFrame> getFrames() {
        return Collections.emptyList();
    }

    /**
     * Subclasses can override this to contribute tab right-click actions.
     *
     * @param resourceEditor the currently selected ResourceEditor tab, or null if the right-click happened
     *                       on a non-ResourceEditor tab
     * @return a JPopupMenu to show on right-click, or null if no popup menu is needed.
     */
    @SuppressWarnings("WeakerAccess") // others can override
    @Nullable
    protected JPopupMenu getTabPopupMenu(@Nullable ResourceEditor resourceEditor) {
        JPopupMenu menu = null;

        if (resourceEditor != null) {
            menu = new JPopupMenu(BundleUtil.i18n("words.close"));
            menu.add(new AbstractAction(BundleUtil.i18n("words.close")) {

                public void actionPerformed(ActionEvent e) {
                    close(resourceEditor.getResourcePath());
                }
            });

            AbstractAction closeOthers = new AbstractAction(BundleUtil.i18n("words.closeothers")) {

                public void actionPerformed(ActionEvent e) {
                    // A copy of every editor except the clicked one; each is closed with a commit.
                    List<ResourceEditor> toClose = new ArrayList<>(getEditors());
                    toClose.remove(resourceEditor);
                    toClose.forEach(editor -> close(editor.getResourcePath()));
                }
            };
            // Disabled when only one editor is open, because there would be nothing else to close.
            closeOthers.setEnabled(editors.size() > 1);
            menu.add(closeOthers);

            menu.add(new AbstractAction(BundleUtil.i18n("words.closeall")) {
                public void actionPerformed(ActionEvent e) {
                    // The keys are copied first because each close removes its entry from the map.
                    new ArrayList<>(editors.keySet()).forEach(TabbedResourceWorkspace.this::close);
                }
            });
        }

        return menu;

    }

    public void resetFrames(DockingManager dockingManager, DockableBarManager barManager) {
        // pass
    }

    public void onActivation() {
        // pass
    }

    public void onDeactivation() {
        // pass
    }

    public void locate(Location location) {
        // Selects this workspace by its key, then on a later event-queue turn opens the path. If
        // the open is vetoed or creates no editor, findEditor is empty and the location is not
        // forwarded.
        context.getUIEventBus().post(new WorkspaceManager.SelectWorkspaceEvent(getKey()));

        EventQueue.invokeLater(() -> {
            open(location.getResourcePath());
            findEditor(location.getResourcePath())
                .ifPresent(editor ->
                    Locatable.forward(editor, location)
                );
        });
    }

    public void dispose() {
        // The project may be null, and then there is no listener to remove.
        ResourceCollection project = context.getProject();
        if (project != null) {
            project.removeResourceListener(projectResourceFilter);
        }

        listeners.clear();
        // Editors are dropped from the map without a commit, listener notification or disposal.
        editors.clear();
        // Tabs are removed from the end so that removing one does not shift the indexes still to
        // be visited; the home tab is not closable and stays.
        for (int i = getTabCount() - 1; i >= 0; i--) {
            if (isTabClosableAt(i))
                removeTabAt(i);
        }
    }

}
