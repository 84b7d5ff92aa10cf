/*
 * Binds one resource in the nav tree to its editor tab in a TabbedResourceWorkspace. The node
 * registers a listener when it is built and removes it in uninstall. The listener compares each
 * editor's resource path with this node's path to swap the open and closed icons and to call the
 * subclass hooks. install catches up with an editor that was already open or selected before this
 * node was installed. Open, close and commit requests are passed to the workspace by resource
 * path, and most of them act only when an editor is open.
 */
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;

import java.util.Optional;

import javax.swing.Icon;

/**
 * Nav tree node for a single resource edited in a tabbed resource workspace.
 */
public class ResourceNode extends AbstractResourceNavTreeNode {

    protected final TabbedResourceWorkspace workspace;

    public ResourceNode(DesignerContext context, TabbedResourceWorkspace workspace,
        Resource resource) {
        // The node keeps only the resource path, not the Resource, and reads the resource from the
        // project when it is needed.
        this(context, workspace, resource.getResourcePath());
    }

    public ResourceNode(DesignerContext context, TabbedResourceWorkspace workspace,
        ResourcePath resourcePath) {
        super(context, resourcePath, false);
        this.workspace = workspace;
        setName(resourcePath.getName());
        setText(resourcePath.getName());
        // Sets the starting icon from the workspace's current state; later changes arrive through
        // the listener.
        if (workspace.isOpen(resourcePath)) {
            setIcon(getOpenIcon());
        } else {
            setIcon(getClosedIcon());
        }

        // Changed resources show in italics.
        setItalic(isChanged());
        workspace.addTabbedWorkspaceListener(workspaceListener);
    }

    @Override
    protected void uninstall() {
        super.uninstall();
        // Removing the listener stops a removed node from reacting to workspace events.
        workspace.removeTabbedWorkspaceListener(workspaceListener);
    }

    @Override
    public void install(AbstractNavTreeNode parent) {
        super.install(parent);
        // The listener only reports events that happen after construction, so an editor that is
        // already open is synced here.
        Optional<ResourceEditor> ed = workspace.findEditor(getResourcePath());
        if (ed.isPresent()) {
            onEditorOpened(ed.get());
            if (ed.get() == workspace.getSelectedEditor()) {
                selected = true;
                onEditorSelected(ed.get());
            }
        }
    }

    /**
     * Set when this node's editor was the last one selected, so onEditorUnselected fires once when
     * another editor takes over. For example, if A is selected, selecting B calls it on A, and
     * selecting C then calls nothing on A.
     */
    private boolean selected = false;

    private final TabbedWorkspaceListener workspaceListener = new TabbedWorkspaceListener() {
        @Override
        public void editorSelected(ResourceEditor editor) {
            // A null editor counts as "another editor" and can unselect this node.
            if (editor != null && editor.getResourcePath().equals(getResourcePath())) {
                selected = true;
                select();
                onEditorSelected(editor);
            } else if (selected) {
                selected = false;
                ResourceNode.this.onEditorUnselected();
            }
        }

        @Override
        public void editorOpened(ResourceEditor editor) {
            if (editor != null && editor.getResourcePath().equals(getResourcePath())) {
                onEditorOpened(editor);
                setIcon(getOpenIcon());
            }
        }

        @Override
        public void editorClosed(ResourceEditor editor) {
            if (editor != null && editor.getResourcePath().equals(getResourcePath())) {
                onEditorClosed(editor);
                setIcon(getClosedIcon());
            }
        }
    };

    /**
     * @return The icon used by this node, when its corresponding editor is open
     */
    protected Icon getOpenIcon() {
        return workspace.getDescriptor().getOpenIcon();
    }

    /**
     * @return The icon used by this node, when its corresponding editor is closed
     */
    protected Icon getClosedIcon() {
        return workspace.getDescriptor().getSmallIcon();
    }

    /**
     * Subclass hook.
     *
     * @param editor the associated editor
     */
    protected void onEditorSelected(ResourceEditor editor) {
        // nothing by default
    }

    /**
     * Subclass hook.
     */
    protected void onEditorUnselected() {
        // nothing by default
    }

    /**
     * Subclass hook.
     *
     * @param editor the associated editor
     */
    protected void onEditorOpened(ResourceEditor editor) {
        // nothing by default
    }

    /**
     * Subclass hook.
     *
     * @param editor the associated editor
     */
    protected void onEditorClosed(ResourceEditor editor) {
        // nothing by default
    }

    @Override
    public Optional<Resource> getProjectResource() {
        return workspace.getContext().getProject().getResource(getResourcePath());
    }

    @Override
    public void onSelected() {
        // Calls open only when an editor is already open, so selecting the node in the tree never
        // opens a new tab from here.
        if (workspace.isOpen(getResourcePath())) {
            workspace.open(getResourcePath());
        }
    }

    @Override
    protected void open() {
        workspace.open(getResourcePath());
    }

    @Override
    protected boolean isOpen() {
        return workspace.isOpen(getResourcePath());
    }

    public void closeAndCommit() {
        if (workspace.isOpen(getResourcePath())) {
            // Uses the single-argument close, unlike close(), which passes false.
            workspace.close(getResourcePath());
        }
    }

    public void close() {
        if (workspace.isOpen(getResourcePath())) {
            workspace.close(getResourcePath(), false);
        }
    }

    @Override
    public void commitIfOpen() {
        // Commits only when an editor is open; otherwise there is nothing pending in the workspace
        // for this path.
        if (workspace.isOpen(getResourcePath())) {
            workspace.commit(getResourcePath());
        }
    }
}
