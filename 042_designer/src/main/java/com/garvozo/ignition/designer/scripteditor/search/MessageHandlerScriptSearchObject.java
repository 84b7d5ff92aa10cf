/*
 * Adapts a message handler script to find-and-replace. The handler key and script are decoded once
 * from the resource. Each setText swaps in a new immutable record that keeps the handler key and
 * uses the new script, then saves immediately. Saving overrides the base path: it writes the
 * serialized script back through modifyResourceIfLocal at the resource's path, not through a
 * builder copy of the resource.
 */
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.script.ScriptConfig.MessageHandlerScript;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import javax.swing.Icon;

/**
 * Enables find and replace for a Message Handler Script
 */
public class MessageHandlerScriptSearchObject extends AbstractScriptSearchObject {

    /**
     * Reassigned on each edit rather than mutated, because the record has to be rebuilt to change
     * the script.
     */
    private MessageHandlerScript messageScript;

    public MessageHandlerScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);

        messageScript = MessageHandlerScript.ofResource(resource);
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("mail-out");
    }

    @Override
    public String getOwnerName() {
        // For example, a resource named "alarm" is shown as "Message Handlers[alarm]".
        return String.format("Message Handlers[%s]", resource.getResourceName());
    }

    @Override
    public String getText() {
        return messageScript.script();
    }

    @Override
    public void setText(String value) throws IllegalArgumentException {
        // Keeps the original handler key, so only the script body changes.
        messageScript = new MessageHandlerScript(messageScript.messageHandlerKey(), value);

        saveResource();
    }

    @Override
    protected void openEditor() {
        ((TabbedResourceWorkspace) workspace).open(resource.getResourcePath());
    }

    @Override
    protected void saveResource() {
        try {
            // Any exception, not only a missing resource, is caught and shown as an error dialog,
            // so setText never throws from a failed save.
            context.getProject().modifyResourceIfLocal(
                resource.getResourcePath(),
                MessageHandlerScript.serialize(
                    messageScript.messageHandlerKey(),
                    messageScript.script(),
                    getDescriptor()));
        } catch (Exception e) {
            ErrorUtil.showError("Error saving message handler script");
        }
    }

    @Override
    protected void serializeResource(ResourceBuilder builder) {
        // Writes the same key, script and descriptor as saveResource, but into a builder supplied
        // by the caller.
        MessageHandlerScript
            .serialize(messageScript.messageHandlerKey(), messageScript.script(), getDescriptor())
            .accept(builder);
    }

    protected ExtensionFunctionDescriptor getDescriptor() {
        return MessageHandlerScript.DESCRIPTOR;
    }
}
