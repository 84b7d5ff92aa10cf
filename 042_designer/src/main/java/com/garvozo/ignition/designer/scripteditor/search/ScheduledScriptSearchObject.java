/*
 * Adapts a scheduled script to find-and-replace. The script is decoded once in the constructor
 * into a mutable object, and setText edits that object in place before saving. The base
 * saveResource then encodes the object into a copy of the resource and stores it in the project.
 */
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.script.ScheduledScript;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import javax.swing.Icon;

/**
 * Enables find and replace for a Scheduled Script Object
 */
public class ScheduledScriptSearchObject extends AbstractScriptSearchObject {

    /**
     * Final and mutated in place by setText, unlike the record-based script objects, which are
     * replaced on each edit.
     */
    private final ScheduledScript scheduledScript;

    public ScheduledScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);

        scheduledScript = ScheduledScript.decodeFromResource(resource);
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("scheduled-scripts");
    }

    @Override
    public String getOwnerName() {
        // For example, a resource named "nightly" is shown as "Scheduled Scripts[nightly] -
        // Script".
        return String.format("Scheduled Scripts[%s] - Script", resource.getResourceName());
    }

    @Override
    public String getText() {
        return scheduledScript.getScript();
    }

    @Override
    public void setText(String value) throws IllegalArgumentException {
        scheduledScript.setScript(value);

        saveResource();
    }

    @Override
    protected void openEditor() {
        ((TabbedResourceWorkspace) workspace).open(resource.getResourcePath());
    }

    @Override
    protected void serializeResource(ResourceBuilder builder) {
        // Encodes the whole scheduled script, so any settings other than the script text are
        // written back as decoded.
        ScheduledScript.encodeToResource(scheduledScript).accept(builder);
    }

    public ScheduledScriptSearchObject getCursor() {
        // This object is its own single searchable entry, with no nested name or path entries.
        return this;
    }
}
