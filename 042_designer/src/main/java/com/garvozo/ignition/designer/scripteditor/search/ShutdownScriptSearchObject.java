/*
 * Adapts the project's shutdown script to find-and-replace. The script text and enabled flag are
 * decoded once from the resource. setText rebuilds the immutable record with the new text and the
 * same flag, then saves at once. Saving writes the serialized text, flag and descriptor back at
 * the resource's path through modifyResourceIfLocal, and shows an error dialog on any exception.
 */
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.script.ScriptConfig.ShutdownScript;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import javax.swing.Icon;

/**
 * Enables find and replace functionality for a Shutdown Script
 */
public class ShutdownScriptSearchObject extends AbstractScriptSearchObject {

    /**
     * Replaced with a new record on each edit, so getText always returns the latest saved text.
     */
    private ShutdownScript shutdownScript;

    public ShutdownScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);

        shutdownScript = ShutdownScript.ofResource(resource);
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("scroll-stop");
    }

    @Override
    public String getOwnerName() {
        // A fixed label with no resource name, unlike the handler and tag change entries.
        return "Shutdown Script";
    }

    @Override
    public String getText() {
        return shutdownScript.script();
    }

    @Override
    public void setText(String value) throws IllegalArgumentException {
        // The enabled flag is carried over unchanged, so a text replace never toggles the script.
        shutdownScript = new ShutdownScript(value, shutdownScript.enabled());

        saveResource();
    }

    @Override
    protected void openEditor() {
        ((TabbedResourceWorkspace) workspace).open(resource.getResourcePath());
    }

    @Override
    protected void saveResource() {
        try {
            // Goes through modifyResourceIfLocal rather than the base builder path. A failure of
            // any kind is turned into an error dialog instead of being thrown to the caller.
            context.getProject().modifyResourceIfLocal(
                resource.getResourcePath(),
                ShutdownScript
                    .serialize(shutdownScript.script(), shutdownScript.enabled(), getDescriptor()));
        } catch (Exception e) {
            ErrorUtil.showError("Error saving shutdown script");
        }
    }

    @Override
    protected void serializeResource(ResourceBuilder builder) {
        // Produces the same serialized form as saveResource, but applies it to a builder supplied
        // by the caller.
        ShutdownScript.serialize(shutdownScript.script(), shutdownScript.enabled(), getDescriptor())
            .accept(builder);
    }

    protected ExtensionFunctionDescriptor getDescriptor() {
        return ShutdownScript.DESCRIPTOR;
    }

}
