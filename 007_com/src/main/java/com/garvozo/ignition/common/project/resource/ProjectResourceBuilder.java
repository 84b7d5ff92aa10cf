/*
 * Mutable, chained builder that collects resource fields and turns them into an
 * ImmutableProjectResource in build. It starts with defaults: an empty project name, a module root
 * path, version 1, scope 7, overridable true, the other flags false, and no data or attributes.
 * copyFrom loads every field of an existing resource, which is how copy, toBuilder and
 * LastModification derive changed copies. Map setters copy the map passed in, but byte arrays are
 * stored by reference.
 */
package com.garvozo.ignition.common.project.resource;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.ApplicationScope;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class ProjectResourceBuilder {
    private String projectName = "";
    private ResourcePath resourcePath = ResourcePath.createModuleRoot("");
    private String documentation = null;
    private Map<String, byte[]> data = new HashMap<>();
    private Map<String, JsonElement> attributes = new HashMap<>();
    /**
     * The same value ImmutableProjectResource forces for folders.
     */
    private int applicationScope = 7;
    private boolean restricted = false;
    private boolean overridable = true;
    private boolean locked = false;
    private boolean folder = false;
    private int version = 1;

    /**
     * Package-private; outside this package obtain instances through ProjectResource.newBuilder.
     */
    ProjectResourceBuilder() {}

    /**
     * Replaces the scalar fields and the attributes, but merges the data: putData adds to the
     * current map, so data keys put before copyFrom that the resource lacks stay. Keys whose
     * getData returns null are skipped rather than stored.
     */
    public ProjectResourceBuilder copyFrom(ProjectResource resource) {
        setProjectName(resource.getProjectName());
        setResourcePath(resource.getResourcePath());
        setApplicationScope(resource.getApplicationScope());
        setDocumentation(resource.getDocumentation());
        setVersion(resource.getVersion());
        setFolder(resource.isFolder());
        setLocked(resource.isLocked());
        setRestricted(resource.isRestricted());
        setOverridable(resource.isOverridable());
        resource.getDataKeys().forEach(key -> {
            byte[] data = resource.getData(key);
            if(data != null)
                putData(key, data);
        });
        // Replaces the whole attribute map with a copy, dropping anything put earlier.
        setAttributes(resource.getAttributes());
        return this;
    }

    public ProjectResourceBuilder setResourceId(ProjectResourceId id) {
        setProjectName(id.getProjectName());
        setResourcePath(id.getResourcePath());
        return this;
    }

    public ProjectResourceBuilder setProjectName(String projectName) {
        this.projectName = projectName;
        return this;
    }

    public ProjectResourceBuilder setResourcePath(ResourcePath resourcePath) {
        this.resourcePath = resourcePath;
        return this;
    }

    public ProjectResourceBuilder setDocumentation(String documentation) {
        this.documentation = documentation;
        return this;
    }

    /**
     * Replaces existing data with a copy of the map; later changes to the argument map do not
     * reach the builder, but the arrays are shared.
     */
    public ProjectResourceBuilder setData(@Nonnull Map<String, byte[]> data) {
        this.data = new HashMap<>(data);
        return this;
    }

    /**
     * Stores under DEFAULT_DATA_KEY, the key the no-argument getData reads.
     */
    public ProjectResourceBuilder putData(@Nonnull byte[] data) {
        this.data.put(ProjectResource.DEFAULT_DATA_KEY, data);
        return this;
    }

    public ProjectResourceBuilder putData(@Nonnull String name, @Nonnull byte[] data) {
        this.data.put(name, data);
        return this;
    }

    public ProjectResourceBuilder removeData(@Nonnull String name) {
        this.data.remove(name);
        return this;
    }

    public ProjectResourceBuilder clearData() {
        this.data.clear();
        return this;
    }

    public ProjectResourceBuilder setAttributes(@Nonnull Map<String, JsonElement> attributes) {
        this.attributes = new HashMap<>(attributes);
        return this;
    }

    public ProjectResourceBuilder putAttribute(String key, boolean value) {
        this.attributes.put(key, new JsonPrimitive(value));
        return this;
    }

    public ProjectResourceBuilder putAttribute(String key, int value) {
        this.attributes.put(key, new JsonPrimitive(value));
        return this;
    }

    public ProjectResourceBuilder putAttribute(String key, long value) {
        this.attributes.put(key, new JsonPrimitive(value));
        return this;
    }

    public ProjectResourceBuilder putAttribute(String key, String value) {
        this.attributes.put(key, new JsonPrimitive(value));
        return this;
    }

    /**
     * Stored as given; the other overloads wrap their value in a JsonPrimitive first.
     */
    public ProjectResourceBuilder putAttribute(String key, JsonElement value) {
        this.attributes.put(key, value);
        return this;
    }

    public ProjectResourceBuilder removeAttribute(@Nonnull String key) {
        this.attributes.remove(key);
        return this;
    }

    public ProjectResourceBuilder clearAttributes() {
        this.attributes.clear();
        return this;
    }

    public ProjectResourceBuilder setApplicationScope(int scope) {
        this.applicationScope = scope;
        return this;
    }

    /**
     * Converts the scope code through ApplicationScope.parseScope, the same conversion the Gson
     * reader uses.
     */
    public ProjectResourceBuilder setApplicationScope(String scope) {
        this.applicationScope = ApplicationScope.parseScope(scope);
        return this;
    }

    public ProjectResourceBuilder setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    public ProjectResourceBuilder setRestricted(boolean restricted) {
        this.restricted = restricted;
        return this;
    }

    public ProjectResourceBuilder setOverridable(boolean overridable) {
        this.overridable = overridable;
        return this;
    }

    public ProjectResourceBuilder setVersion(int version) {
        this.version = version;
        return this;
    }

    /**
     * Setting true makes the built resource's scope 7 regardless of setApplicationScope.
     */
    public ProjectResourceBuilder setFolder(boolean folder) {
        this.folder = folder;
        return this;
    }

    /**
     * Setters accept null, so a null name, path or map only fails here with NullPointerException,
     * while null documentation is allowed. The constructor copies both maps into Guava
     * ImmutableMaps, which reject null keys or values, so this builder can be changed and built
     * again without affecting earlier results.
     */
    public ProjectResource build() {
        Preconditions.checkNotNull(projectName);
        Preconditions.checkNotNull(resourcePath);
        Preconditions.checkNotNull(data);
        Preconditions.checkNotNull(attributes);

        return new ImmutableProjectResource(
                projectName,
                resourcePath,
                applicationScope,
                documentation,
                version,
                folder,
                locked,
                restricted,
                overridable,
                data,
                attributes
        );
    }
}
