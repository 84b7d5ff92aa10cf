/*
 * Gives find-and-replace a shared base for entries that point at a script resource. locate selects
 * the owning workspace and then opens the resource's editor. Saving copies the resource into a
 * builder, lets the subclass write its edited script into the builder, and stores the result in
 * the project. Subclasses supply the editor opening and the serialization.
 */
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.designer.WorkspaceManager;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;

import java.awt.EventQueue;

import javax.swing.Icon;

public abstract class AbstractScriptSearchObject implements SearchObject {

    protected final DesignerContext context;
    protected final ResourceWorkspace workspace;
    protected final Resource resource;

    protected AbstractScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        this.context = context;
        this.workspace = workspace;
        this.resource = resource;
    }

    public Icon getIcon() {
        return IconUtil.getIcon("scroll");
    }

    public String getName() {
        return "Script Code";
    }

    @Override
    public void locate() {
        postSelectWorkspaceEvent();
        EventQueue.invokeLater(this::openEditor);
    }

    private void postSelectWorkspaceEvent() {
        context.getUIEventBus()
            .post(new WorkspaceManager.SelectWorkspaceEvent(workspace.getKey()));
    }

    protected abstract void openEditor();

    /**
     * Builds on a copy of the current resource, so the subclass only has to overwrite what it
     * edits. A missing resource shows an error dialog; any other exception propagates to the
     * caller.
     */
    protected void saveResource() {
        var builder = resource.toBuilder();
        serializeResource(builder);
        try {
            context.getProject().modifyResource(builder.build());
        } catch (ResourceNotFoundException e) {
            ErrorUtil.showError("Error saving script");
        }
    }

    protected abstract void serializeResource(ResourceBuilder builder);

}
