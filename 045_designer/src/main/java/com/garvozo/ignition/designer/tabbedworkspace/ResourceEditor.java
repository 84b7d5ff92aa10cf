/*
 * Base panel for editing one project resource of type T. The constructor loads the resource from
 * the project, deserializes its data and passes the object to init. commit asks the subclass for
 * the object to save, serializes it and writes it back with the scope from resourceDescriptor. The
 * committing flag makes updateResource ignore change notices that arrive while this editor's own
 * commit is writing.
 */
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JPanel;

public abstract class ResourceEditor<T> extends JPanel {
    protected final ResourceWorkspace workspace;
    protected final DesignerContext context;
    protected final ResourcePath resourcePath;
    protected final LoggerEx log;

    /**
     * The last object loaded or committed; it stays null if the first load fails.
     */
    private T resource;
    /**
     * True only during commit; the finally block resets it even when saving throws.
     */
    private boolean committing = false;

    public ResourceEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
        this(workspace, workspace.getContext(), path);
    }

    /**
     * For editors shown in a workspace other than a tabbed resource workspace, which supplies the
     * designer context itself.
     */
    public ResourceEditor(ResourceWorkspace workspace, DesignerContext context, ResourcePath path) {
        super();
        this.workspace = workspace;
        this.context = context;
        // The logger is created before loading because deserialize logs warnings through it;
        // createLogger runs during construction, before any subclass fields are set.
        this.log = createLogger();
        this.resourcePath = path;

        Optional<Resource> resource = context.getProject().getResource(path);
        if (resource.isPresent()) {
            Resource actualResource = resource.get();
            setName(actualResource.getResourceName());
            loadResource(actualResource);
        } else {
            IllegalArgumentException missing = new IllegalArgumentException(
                    String.format("Resource '%s' not found!", path.toString())
            );
            ErrorUtil.showError(missing);
            throw missing;
        }
    }

    /**
     * When this returns true, commit skips writing if the object to save equals the cached one.
     */
    protected boolean isOptimizeCommits() {
        return false;
    }

    protected LoggerEx createLogger() {
        return LogUtil.getLogger(getClass().getSimpleName());
    }

    /**
     * Deserialization errors are shown, not thrown, and the cached object is left as it was
     * without init being called.
     */
    protected void loadResource(Resource resource) {
        try {
            T object = deserialize(resource);
            this.resource = object;
            init(object);
        } catch (Exception ex) {
            ErrorUtil.showError(String.format("Unable to deserialize resource %s", resource.getResourceName()), ex);
        }
    }

    /**
     * Ignored during a commit; otherwise it renames the editor and reloads it from the given
     * resource.
     */
    public void updateResource(Resource resource) {
        if (!committing) {
            setName(resource.getResourceName());
            loadResource(resource);
        }
    }

    protected abstract void init(T value);

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    protected T getResource() {
        return resource;
    }

    public String getTabTitle() {
        return getName();
    }

    /**
     * The icon of the editor's tab: by default the small icon of the resource type.
     */
    public Icon getTabIcon() {
        ResourceDescriptor descriptor = resourceDescriptor();
        return descriptor == null ? null : descriptor.getSmallIcon();
    }

    /**
     * The resource type and scope this editor saves with: by default those of its tabbed
     * workspace.
     */
    protected ResourceDescriptor resourceDescriptor() {
        // Null for any workspace that is not a TabbedResourceWorkspace; getTabIcon and commit both
        // read it.
        return workspace instanceof TabbedResourceWorkspace tabbed ? tabbed.getDescriptor() : null;
    }

    /**
     * Releases what the editor holds once it is closed; nothing by default.
     */
    public void dispose() {
    }

    protected abstract T getObjectForSave() throws Exception;

    protected T deserialize(Resource resource) throws Exception {
        // A resource with no data throws NoSuchElementException, which loadResource reports.
        return deserialize(resource.getData().orElseThrow().getBytes());
    }

    protected T deserialize(byte[] bytes) throws Exception {
        XMLDeserializer deserializer = context.createDeserializer();
        DeserializationContext deser = deserializer.deserialize(bytes);
        List<SerializationException> warnings = deser.getWarnings();
        for (SerializationException warning : warnings) {
            log.warn("Deserialization warning. ", warning);
        }
        // Warnings are logged but do not fail the load; only an empty root list does. The cast
        // below is unchecked, so a root of another type is noticed only where it is used as T.
        if (deser.getRootObjects().isEmpty()) {
            throw new SerializationException("No objects found.");
        }
        @SuppressWarnings("unchecked")
        T root = (T) deser.getRootObjects().get(0);
        return root;
    }

    protected byte[] serialize(T o) throws Exception {
        XMLSerializer serializer = context.createSerializer();
        serializer.addObject(o);
        byte[] bytes = serializer.serializeBinary(true);
        // The trace message gives the resource's folder path and the byte count.
        log.tracef("Updating resource '%s', %d bytes", getResourcePath().getFolderPath(), bytes.length);
        return bytes;
    }

    protected void serializeResource(ResourceBuilder builder, T object) throws Exception {
        byte[] bytes = serialize(object);
        builder.putData(bytes);
    }

    public void commit() {
        try {
            T objectToSave = getObjectForSave();
            // For example, with optimization on, if getObjectForSave returns an object equal to
            // the cached one, nothing is written.
            if (isOptimizeCommits() && Objects.equals(resource, objectToSave)) {
                log.trace("Avoiding commit - resource has not changed.");
                return;
            }
            resource = objectToSave;
            DesignableProject project = context.getProject();

            committing = true;
            // If the project reports the path as local, the existing resource's toBuilder is given
            // the new data and scope and then modified. Otherwise, a new resource is created in
            // this project at the same path.
            if (project.isLocal(resourcePath)) {
                Optional<Resource> resource = project.getResource(resourcePath);
                assert resource.isPresent();
                ResourceBuilder builder = resource.get().toBuilder();
                serializeResource(builder, objectToSave);
                builder.setApplicationScope(resourceDescriptor().getScope());
                project.modifyResource(builder.build());
            } else {
                ResourceBuilder builder = Resource.newBuilder();
                serializeResource(builder, objectToSave);
                builder.setApplicationScope(resourceDescriptor().getScope());
                builder.setResourceCollectionName(project.getName());
                builder.setResourcePath(resourcePath);
                project.createResource(builder.build());
            }

        } catch (Exception ex) {
            // Any failure, including one from getObjectForSave, goes to onCommitFailed, which
            // shows it by default and can be overridden.
            onCommitFailed(ex);
        } finally {
            committing = false;
        }
    }

    protected void onCommitFailed(Exception ex) {
        ErrorUtil.showError(ex);
    }
}
