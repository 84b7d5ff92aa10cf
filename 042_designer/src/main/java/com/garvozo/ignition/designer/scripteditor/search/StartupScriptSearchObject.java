/*
 * Adapts the project's startup script to find-and-replace. The script text and enabled flag are
 * decoded once from the resource. setText replaces the record with the new text and the old flag.
 * It then saves through the base class, which serializes into a copy of the resource and stores it
 * in the project.
 */
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.script.ScriptConfig.StartupScript;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import javax.swing.Icon;

/**
 * Enables find and replace functionality for a Startup Script
 */
public class StartupScriptSearchObject extends AbstractScriptSearchObject {

    /**
     * Replaced, not mutated, on each edit; it holds the state that serializeResource writes.
     */
    private StartupScript startupScript;

    public StartupScriptSearchObject(
        ResourceWorkspace workspace,
        DesignerContext context,
        Resource resource
    ) {
        super(workspace, context, resource);

        startupScript = StartupScript.ofResource(resource);
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("scroll-run");
    }

    @Override
    public String getOwnerName() {
        // A fixed label, because the startup script is a single project-wide entry.
        return "Startup Script";
    }

    @Override
    public String getText() {
        return startupScript.script();
    }

    @Override
    public void setText(String value) throws IllegalArgumentException {
        // The enabled flag is kept, so only the script body changes.
        startupScript = new StartupScript(value, startupScript.enabled());

        saveResource();
    }

    @Override
    protected void openEditor() {
        ((TabbedResourceWorkspace) workspace).open(resource.getResourcePath());
    }

    @Override
    protected void serializeResource(ResourceBuilder builder) {
        // The save path calls this with a builder copied from the resource. Text, flag and
        // descriptor are written together, so none of them is lost on save.
        StartupScript.serialize(startupScript.script(), startupScript.enabled(), getDescriptor())
            .accept(builder);
    }

    protected ExtensionFunctionDescriptor getDescriptor() {
        return StartupScript.DESCRIPTOR;
    }

}
