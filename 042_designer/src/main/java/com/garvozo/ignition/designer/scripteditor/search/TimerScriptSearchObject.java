/*
 * Exposes one timer script resource to script search and replace. The constructor parses the
 * resource into a TimerScript record. getText and setText read and replace that record's script
 * text. serializeResource writes the record back into a builder, using the descriptor from
 * getDescriptor.
 */
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import javax.swing.Icon;

public class TimerScriptSearchObject extends AbstractScriptSearchObject {
    /**
     * Not final because setText swaps in a new record each time the script text changes.
     */
    private ScriptConfig.TimerScript timerScript;

    public TimerScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);

        timerScript = ScriptConfig.TimerScript.ofResource(resource);
    }


    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("scanclasses");
    }

    @Override
    public String getOwnerName() {
        return String.format("Timer Scripts[%s]", resource.getResourceName());
    }

    @Override
    public String getText() {
        return timerScript.script();
    }

    @Override
    public void setText(String value) throws IllegalArgumentException {
        // Keeps the existing timer key so only the script body changes; the field is replaced
        // before saveResource is called.
        timerScript = new ScriptConfig.TimerScript(timerScript.timerKey(), value);
        saveResource();
    }

    /**
     * Casts the workspace, so the constructor must have been given a TabbedResourceWorkspace; any
     * other type throws ClassCastException here.
     */
    @Override
    protected void openEditor() {
        ((TabbedResourceWorkspace) workspace).open(resource.getResourcePath());
    }

    @Override
    protected void serializeResource(ResourceBuilder builder) {
        ScriptConfig.TimerScript.serialize(
                timerScript.timerKey(),
                timerScript.script(),
                getDescriptor()
        ).accept(builder);
    }

    /**
     * Protected so a subclass can serialize with a different descriptor.
     */
    protected ExtensionFunctionDescriptor getDescriptor() {
        return ScriptConfig.TimerScript.DESCRIPTOR;
    }
}
