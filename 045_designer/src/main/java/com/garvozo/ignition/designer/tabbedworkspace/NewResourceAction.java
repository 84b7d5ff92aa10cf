/*
 * Action that creates a new resource in a folder of a tabbed workspace. It prepares a resource
 * builder at the folder's child path and lets configureResource fill in the data. It then opens
 * the create dialog, and once the resource is created it selects it, runs the onAfterResourceAdded
 * hook and opens it. The data comes from the builder consumer when one is given; otherwise it
 * comes from a serialized prototype object that a subclass supplies through createPrototype.
 */
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.project.CreateResourceDialog;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;

public abstract class NewResourceAction extends AbstractAction {
    protected final TabbedResourceWorkspace workspace;
    protected final ResourceFolderNode folder;
    /**
     * When this is true, actionPerformed stops before the dialog opens; it can be set during
     * configureResource, and nothing here resets it.
     */
    protected boolean canceled = false;
    /**
     * Optional; when present, it replaces the prototype path in configureResource.
     */
    protected final Consumer<ResourceBuilder> builderConsumer;

    public NewResourceAction(TabbedResourceWorkspace workspace, ResourceFolderNode folder) {
        this(workspace, folder, null);
    }

    public NewResourceAction(
            TabbedResourceWorkspace workspace,
            ResourceFolderNode folder,
            Consumer<ResourceBuilder> builderConsumer) {
        super(BundleUtil.i18n("words.new") + "...", workspace.getDescriptor().getSmallIcon());
        this.workspace = workspace;
        this.folder = folder;
        this.builderConsumer = builderConsumer;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        ResourceDescriptor descriptor = workspace.getDescriptor();
        try {
            // newResourceName is called here and again for the dialog's default name, so both uses
            // rely on it returning the same value.
            ResourceBuilder builder =
                    Resource.newBuilder()
                            .setResourceCollectionName(workspace.getContext().getProject().getName())
                            .setResourcePath(getFolder().getResourcePath().getChild(newResourceName()))
                            .setApplicationScope(descriptor.getScope());

            configureResource(builder);

            if (!canceled) {
                // The dialog receives a builder copied from the prepared one; any exception thrown
                // while preparing or showing it is shown by the catch below.
                CreateResourceDialog.newBuilder()
                        .setContext(workspace.getContext())
                        .setNoun(BundleUtil.i18n(workspace.getDescriptor().getNounKey()))
                        .setDefaultName(newResourceName())
                        .setFolder(getFolder().getResourcePath())
                        .setResourceBuilder(b -> b.copyFrom(builder.build()))
                        .setOnAfterCreated(
                                path -> {
                                    folder.selectChild(path);

                                    workspace
                                            .getContext()
                                            .getProject()
                                            .getResource(path)
                                            .ifPresent(
                                                    r -> {
                                                        try {
                                                            // A failure in the subclass hook is shown, but the
                                                            // new resource is still opened.
                                                            onAfterResourceAdded(r);
                                                        } catch (Exception e) {
                                                            ErrorUtil.showError(e);
                                                        }
                                                    });
                                    // Opening is queued on the event thread, so it runs after the
                                    // current callback returns.
                                    EventQueue.invokeLater(
                                            () -> {
                                                workspace.open(path);
                                            });
                                })
                        .buildAndDisplay();
            }
        } catch (Exception err) {
            ErrorUtil.showError(err);
        }
    }

    protected void onAfterResourceAdded(Resource resource) throws Exception {
    }

    protected ResourceFolderNode getFolder() {
        return folder;
    }

    protected abstract String newResourceName();

    /**
     * With no consumer, createPrototypeBytes runs, and it fails unless createPrototype is
     * overridden to return an object.
     */
    protected void configureResource(ResourceBuilder builder) throws Exception {
        if (builderConsumer != null) {
            builderConsumer.accept(builder);
        } else {
            builder.putData(createPrototypeBytes());
        }
    }

    /**
     * Serializes the prototype to binary XML; a null prototype raises IllegalStateException, which
     * actionPerformed shows as an error.
     */
    protected byte[] createPrototypeBytes() throws Exception {
        XMLSerializer serializer = workspace.getContext().createSerializer();
        Object prototype = createPrototype();
        if (prototype == null) {
            throw new IllegalStateException("No prototype object.");
        }
        serializer.addObject(prototype);
        byte[] objectData = serializer.serializeBinary(true);
        return objectData;
    }

    protected Object createPrototype() {
        return null;
    }
}
