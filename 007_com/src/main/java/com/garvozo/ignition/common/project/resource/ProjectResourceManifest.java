/*
 * Holds the metadata kept in a resource's resource.json: a scope code, documentation, a version,
 * restricted and overridable flags, the set of data file names and free-form JSON attributes.
 * Instances come from the nested Builder, often filled from a ProjectResource by copyFrom, or from
 * JSON through the shared Gson instance, which maps JSON keys to fields by field name. toJson
 * prints the tree that toGson builds, so both forms carry the same fields, and equals and hashCode
 * compare all seven fields.
 */
package com.garvozo.ignition.common.project.resource;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.ApplicationScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ProjectResourceManifest {
    /**
     * Default version the Builder starts with when setVersion is not called.
     */
    public static final int RESOURCE_VERSION = 1;
    public static final String RESOURCE_MANIFEST_FILE_NAME = "resource.json";
    /**
     * Pretty printing only shapes the text from toJson; toGson yields a tree with the same
     * content.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final String scope;
    private final String documentation;
    private final int version;
    private final boolean restricted;
    /**
     * The initializer is overwritten by the constructor, which sets every field.
     */
    private boolean overridable = true;

    private final Set<String> files;
    private final Map<String, JsonElement> attributes;

    public ProjectResourceManifest(String scope,
                                   String documentation,
                                   int version,
                                   boolean restricted,
                                   boolean overridable,
                                   Set<String> files,
                                   Map<String, JsonElement> attributes) {
        this.scope = scope;
        this.documentation = documentation;
        this.version = version;
        this.restricted = restricted;
        this.overridable = overridable;
        // The set and map are kept as given, not copied, so later changes made by the caller show
        // through here.
        this.files = files;
        this.attributes = attributes;
    }

    public String getScope() {
        return scope;
    }

    public int getVersion() {
        return version;
    }

    public String getDocumentation() {
        return documentation;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isOverridable() {
        return overridable;
    }

    /**
     * Returns a new list on each call, so changes to it do not touch the manifest; its order
     * follows the set's iteration order.
     */
    public List<String> getFiles() {
        return new ArrayList<>(this.files);
    }

    /**
     * Returns the stored map itself, so edits to it change this manifest and its equality.
     */
    public Map<String, JsonElement> getAttributes() {
        return attributes;
    }

    public static ProjectResourceManifest fromGson(JsonElement json) {
        return GSON.fromJson(json, ProjectResourceManifest.class);
    }

    public static ProjectResourceManifest fromJson(String json) {
        return GSON.fromJson(json, ProjectResourceManifest.class);
    }

    public static JsonObject toGson(ProjectResourceManifest manifest) {
        return GSON.toJsonTree(manifest).getAsJsonObject();
    }

    /**
     * Serializes through the tree from toGson, then prints that tree with indentation.
     */
    public static String toJson(ProjectResourceManifest manifest) {
        return GSON.toJson(toGson(manifest));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ProjectResourceManifest that = (ProjectResourceManifest) o;
        return version == that.version &&
               restricted == that.restricted &&
               overridable == that.overridable &&
               Objects.equals(scope, that.scope) &&
               Objects.equals(documentation, that.documentation) &&
               Objects.equals(files, that.files) &&
               Objects.equals(attributes, that.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scope, documentation, version, restricted, overridable, files, attributes);
    }

    /**
     * Starts at version RESOURCE_VERSION, not restricted, overridable, with empty files and
     * attributes; scope and documentation stay null unless they are set.
     */
    public static class Builder {
        private String scope;
        private String documentation;
        private int version = RESOURCE_VERSION;
        private boolean restricted = false;
        private boolean overridable = true;

        private Set<String> files = new HashSet<>();
        private Map<String, JsonElement> attributes = new HashMap<>();

        /**
         * Overwrites every field from the resource: the application scope becomes its code through
         * ApplicationScope.toCode, and the data keys become the file set. The resource's set and
         * map are stored by reference.
         */
        public Builder copyFrom(ProjectResource resource) {
            setScope(ApplicationScope.toCode(resource.getApplicationScope()));
            setDocumentation(resource.getDocumentation());
            setVersion(resource.getVersion());
            setRestricted(resource.isRestricted());
            setOverridable(resource.isOverridable());
            setFiles(resource.getDataKeys());
            setAttributes(resource.getAttributes());

            return this;
        }

        public Builder setScope(String scope) {
            this.scope = scope;
            return this;
        }

        public Builder setDocumentation(String documentation) {
            this.documentation = documentation;
            return this;
        }

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        public Builder setRestricted(boolean restricted) {
            this.restricted = restricted;
            return this;
        }

        public Builder setOverridable(boolean overridable) {
            this.overridable = overridable;
            return this;
        }

        /**
         * Keeps the given set by reference, so the built manifest shares it.
         */
        public Builder setFiles(Set<String> files) {
            this.files = files;
            return this;
        }

        public Builder setAttributes(Map<String, JsonElement> attributes) {
            this.attributes = attributes;
            return this;
        }

        /**
         * Each call makes a new manifest over the same set and map, so manifests built from one
         * Builder share those collections.
         */
        public ProjectResourceManifest build() {
            return new ProjectResourceManifest(
                scope,
                documentation,
                version,
                restricted,
                overridable,
                files,
                attributes);
        }
    }

}
