/*
 * Represents one resource as a nav tree leaf and keeps its icon and selection state in step with
 * the workspace's editor tabs. A listener added in the constructor and removed in uninstall reacts
 * to editors opened, closed or selected for the same resource path. It swaps between the
 * descriptor's open and small icons and calls the empty onEditor hooks that subclasses can
 * override. install replays these hooks for an editor already open when the node is added. Open,
 * commit and close requests go to the workspace by resource path.
 */
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;

import java.util.Optional;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ResourceNode extends AbstractResourceNavTreeNode {

    // protected subclasses may need to reference this.
    protected final TabbedResourceWorkspace workspace;

    public ResourceNode(DesignerContext context, TabbedResourceWorkspace workspace, ProjectResource resource) {
        super(context, resource.getResourcePath());
        this.workspace = workspace;

        setName(resource.getResourceName());
        setText(resource.getResourceName());

        ResourceDescriptor descriptor = workspace.getDescriptor();

        if (workspace.isOpen(resourcePath))
            setIcon(descriptor.getOpenIcon());
        else
            setIcon(descriptor.getSmallIcon());

        // Changed resources are shown in italics.
        setItalic(isChanged());

        // The listener lives as long as the node's install lifetime. uninstall removes it so the
        // workspace stops calling back into discarded nodes.
        workspace.addTabbedWorkspaceListener(workspaceListener);
    }

    @Override
    protected void setIcon(Icon icon) {
        // Inherited resources get a grayed copy of any ImageIcon, including icons set later by the
        // listener. Other Icon implementations pass through unchanged.
        if (isInherited() && icon instanceof ImageIcon) {
            icon = new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)icon).getImage()));
        }
        super.setIcon(icon);
    }
    @Override
    protected void uninstall() {
        super.uninstall();
        workspace.removeTabbedWorkspaceListener(workspaceListener);
    }

    @Override
    public void install(AbstractNavTreeNode parent) {
        super.install(parent);

        // Check if editor is already open. If so, recreate the interesting state.
        Optional<ResourceEditor> ed = workspace.findEditor(resourcePath);

        if (ed.isPresent()) {
            // Replays the opened hook. If that editor is also the selected tab, the selected flag
            // is set so that selecting another editor later fires onEditorUnselected.
            onEditorOpened(ed.get());
            if (ed.get() == workspace.getSelectedEditor()) {
                selected = true;
                onEditorSelected(ed.get());
            }
        }
    }




    /**
     * Records whether this node's editor was the last one selected, so onEditorUnselected fires
     * only on the transition away from it.
     */
    private boolean selected = false;

    private TabbedWorkspaceListener workspaceListener = new TabbedWorkspaceListener() {


        public void editorSelected(ResourceEditor editor) {


            // With editors for A and B, selecting B after A gives A a single onEditorUnselected.
            // Selecting B again does nothing for A, because its flag is already false.
            if (editor != null && editor.getResourcePath().equals(resourcePath)) {
                // If an editor is focused and it is this one, then run the internal handling for it.
                selected = true;
                select();
                onEditorSelected(editor);

            } else if(selected){
                // If an Editor is focused and it is NOT this one, but we were last selected, then run the
                // on-unselected handlers. Perform the 'selected' check for cases where some other resource nav tree
                // node was selected.
                selected = false;
                onEditorUnselected();

            }
        }

        public void editorOpened(ResourceEditor editor) {
            if (editor != null && editor.getResourcePath().equals(resourcePath)) {
                onEditorOpened(editor);
                // The open icon is applied after the subclass hook runs.
                setIcon(workspace.getDescriptor().getOpenIcon());
            }
        }

        public void editorClosed(ResourceEditor editor) {
            if (editor != null && editor.getResourcePath().equals(resourcePath)) {
            onEditorClosed(editor);
                setIcon(workspace.getDescriptor().getSmallIcon());
            }
        }

    };

    protected void onEditorOpened(ResourceEditor editor) { }
    protected void onEditorClosed(ResourceEditor editor) { }
    protected void onEditorSelected(ResourceEditor editor) { }
    protected void onEditorUnselected() { }


    /**
     * Gets the ProjectResource associated with this node.
     */
    @Override
    public Optional<ProjectResource> getProjectResource() {
        // Looks the resource up in the current project on every call, so the result is empty once
        // the path no longer exists.
        return workspace.getContext().getProject().getResource(resourcePath);
    }

    @Override
    public void onSelected() {
        // Selecting a node only brings an already open editor forward. A closed resource is opened
        // through open() instead.
        if(workspace.isOpen(resourcePath)){
            workspace.open(resourcePath);
        }
    }

    @Override
    protected void open() {
        workspace.open(resourcePath);
    }
    @Override
    protected boolean isOpen() {
        return workspace.isOpen(resourcePath);
    }

    public void closeAndCommit() {
        // Does nothing when no editor is open for this path.
        if (workspace.isOpen(resourcePath)) {
            workspace.close(resourcePath);
        }
    }

    @Override
    public void commitIfOpen() {
        // Only an open editor is committed. A closed resource is left untouched.
        if (workspace.isOpen(resourcePath)) {
            workspace.commit(resourcePath);
        }
    }
}
