package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.JPanel;

/**
 * Base editor tab for one project resource. It holds the last loaded or committed object and
 * writes it back on commit.
 */
public abstract class ResourceEditor<T> extends JPanel {
    protected final TabbedResourceWorkspace workspace;
    protected final ResourcePath resourcePath;
    protected final LoggerEx log;

    private T resource;
    /**
     * True while commit writes to the project, so the update notifications this causes do not
     * reload the editor.
     */
    private boolean committing = false;

    public ResourceEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
        super();
        this.workspace = workspace;
        this.log = createLogger();
        this.resourcePath = path;

        // The resource must already exist; otherwise the error is shown and the constructor
        // throws, so no editor is built.
        Optional<ProjectResource> resource = workspace.getContext().getProject().getResource(path);
        if (resource.isPresent()) {
            ProjectResource actualResource = resource.get();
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
     * When true, commit skips writing if the saved object equals the last one by equals().
     */
    protected boolean isOptimizeCommits() {
        return false;
    }

    protected LoggerEx createLogger() {
        return LogUtil.getLogger(getClass().getSimpleName());
    }

    /**
     * A deserialization failure is only shown to the user. The old object and UI stay in place and
     * init is not called.
     */
    protected void loadResource(ProjectResource resource) {
        try {
            T object = deserialize(resource);
            this.resource = object;
            init(object);
        } catch (Exception ex) {
            ErrorUtil.showError(String.format("Unable to deserialize resource %s", resource.getResourceName()), ex);
        }
    }

    /**
     * External updates are ignored while this editor is committing its own change.
     */
    public void updateResource(ProjectResource resource) {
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

    protected abstract T getObjectForSave() throws Exception;

    protected T deserialize(ProjectResource resource) throws Exception {
        return deserialize(resource.getData());
    }

    /**
     * Warnings are logged but do not fail the load. Only the first root object is used; an empty
     * result throws.
     */
    protected T deserialize(byte[] bytes) throws Exception {
        XMLDeserializer deserializer = workspace.getContext().createDeserializer();
        DeserializationContext deser = deserializer.deserialize(bytes);
        List<SerializationException> warnings = deser.getWarnings();
        for (SerializationException warning : warnings) {
            log.warn("Deserialization warning. ", warning);
        }
        if (deser.getRootObjects().isEmpty()) {
            throw new SerializationException("No objects found.");
        }
        return deser.<T>getRootObjects().get(0);
    }

    protected byte[] serialize(T o) throws Exception {
        XMLSerializer serializer = workspace.getContext().createSerializer();
        serializer.addObject(o);
        byte[] bytes = serializer.serializeBinary(true);
        log.tracef("Updating resource '%s', %d bytes", getResourcePath().getFolderPath(), bytes.length);
        return bytes;
    }

    protected void serializeResource(ProjectResourceBuilder builder, T object) throws Exception {
        byte[] bytes = serialize(object);
        builder.putData(bytes);
    }

    /**
     * Saves the editor's object. Local resources are modified in place; otherwise a new resource
     * is created at the same path with this editor's scope.
     */
    public void commit() {
        try {
            T objectToSave = getObjectForSave();
            if (isOptimizeCommits() && Objects.equals(resource, objectToSave)) {
                log.trace("Avoiding commit - resource has not changed.");
                return;
            }
            // The stored object is replaced before writing, so it holds the new value even if the
            // write then fails.
            resource = objectToSave;
            DesignableProject project = workspace.getContext().getProject();

            committing = true;
            if (project.isLocal(resourcePath)) {
                Optional<ProjectResource> resource = project.getResource(resourcePath);
                // isLocal is taken to mean the resource exists; with assertions off an absent
                // resource throws from get, and onCommitFailed handles it.
                assert resource.isPresent();
                ProjectResourceBuilder builder = resource.get().toBuilder();
                serializeResource(builder, objectToSave);
                // Scope is reapplied from the descriptor on every commit, overriding any scope
                // already on the resource.
                builder.setApplicationScope(workspace.getDescriptor().getScope());
                project.modifyResource(builder.build());
            } else {
                ProjectResourceBuilder builder = ProjectResource.newBuilder();
                serializeResource(builder, objectToSave);
                builder.setApplicationScope(workspace.getDescriptor().getScope());
                builder.setProjectName(project.getName());
                builder.setResourcePath(resourcePath);
                project.createResource(builder.build());
            }

        } catch (Exception ex) {
            onCommitFailed(ex);
        } finally {
            // Cleared in finally so a failed commit does not leave updateResource blocked.
            committing = false;
        }
    }

    /**
     * Override to handle commit failures differently; by default the error is shown.
     */
    protected void onCommitFailed(Exception ex) {
        ErrorUtil.showError(ex);
    }
}
