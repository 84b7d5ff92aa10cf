/*
 * Exposes the single update script resource to script search and replace. The constructor parses
 * the resource into an UpdateScriptConfig. getText and setText read and replace its script text.
 * serializeResource writes the script and its enabled flag back into a builder.
 */
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.gateway.script.UpdateScriptConfig;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import javax.swing.Icon;

public class UpdateScriptSearchObject extends AbstractScriptSearchObject {
    private UpdateScriptConfig updateScript;

    public UpdateScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);

        updateScript = UpdateScriptConfig.ofResource(resource);
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("scroll-run");
    }

    @Override
    public String getOwnerName() {
        // A fixed label; unlike the timer script owner name, the resource name is not included.
        return "Update Script";
    }

    @Override
    public String getText() {
        return updateScript.script();
    }

    @Override
    public void setText(String value) throws IllegalArgumentException {
        // Carries the current enabled flag over, so editing the text never changes whether the
        // script is enabled.
        updateScript = new UpdateScriptConfig(value, updateScript.enabled());
        saveResource();
    }

    /**
     * Same cast as the other search objects: the workspace must be a TabbedResourceWorkspace.
     */
    @Override
    protected void openEditor() {
        ((TabbedResourceWorkspace) workspace).open(resource.getResourcePath());
    }

    @Override
    protected void serializeResource(ResourceBuilder builder) {
        // serialize builds a writer from the script and flag, and that writer is applied to the
        // builder passed in.
        UpdateScriptConfig.serialize(
                updateScript.script(),
                updateScript.enabled()
        ).accept(builder);
    }
}
