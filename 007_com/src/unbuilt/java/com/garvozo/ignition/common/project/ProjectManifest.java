/*
 * Holds a project's title, description, parent name and enabled and inheritable flags as an
 * immutable, serializable value, and converts it to and from JSON with one shared Gson instance.
 * New values come from the nested Builder, either fresh through newBuilder or seeded from an
 * existing manifest through toBuilder, which both copy methods use. ProjectFileUtil writes the
 * JSON form as project.json when exporting a zip and reads it back when importing one.
 */
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class ProjectManifest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared pretty-printing instance; toJson builds the tree with toGson first, then prints it
     * indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Zip entry name ProjectFileUtil writes the manifest to on export and removes on import; a zip
     * without it imports with the builder defaults.
     */
    public static final String PROJECT_MANIFEST_FILE_NAME = "project.json";

    private final String title;
    private final String description;
    private final String parent;

    private final boolean enabled;

    private final boolean inheritable;

    /**
     * The two booleans come before parent here, unlike the field order, so build passes its
     * arguments in this order.
     */
    public ProjectManifest(String title, String description, boolean enabled, boolean inheritable, String parent) {
        this.title = title;
        this.description = description;
        this.parent = parent;
        this.enabled = enabled;
        this.inheritable = inheritable;
    }

    /**
     * A null stored value reads back as an empty string; description and parent below work the
     * same way.
     */
    public @Nonnull String getTitle() {
        return StringUtils.defaultString(title);
    }

    public @Nonnull String getDescription() {
        return StringUtils.defaultString(description);
    }

    public @Nonnull String getParent() {
        return StringUtils.defaultString(parent);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInheritable() {
        return inheritable;
    }

    public ProjectManifest copy() {
        return toBuilder().build();
    }

    /**
     * Fills a builder from this manifest, lets the consumer change fields, then builds a new
     * instance; this one is left as it was, since its fields are final.
     */
    public ProjectManifest copy(Consumer<Builder> consumer) {
        Builder builder = toBuilder();
        consumer.accept(builder);
        return builder.build();
    }

    public Builder toBuilder() {
        return newBuilder().copyFrom(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProjectManifest that = (ProjectManifest) o;
        // Compares the stored fields, not the getter results, so a null title and an empty title
        // count as different.
        return enabled == that.enabled &&
                inheritable == that.inheritable &&
                Objects.equals(title, that.title) &&
                Objects.equals(description, that.description) &&
                Objects.equals(parent, that.parent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, description, parent, enabled, inheritable);
    }

    public static ProjectManifest fromGson(JsonElement json) {
        return GSON.fromJson(json, ProjectManifest.class);
    }

    public static ProjectManifest fromJson(String json) {
        return GSON.fromJson(json, ProjectManifest.class);
    }

    public static JsonObject toGson(ProjectManifest manifest) {
        return GSON.toJsonTree(manifest).getAsJsonObject();
    }

    public static String toJson(ProjectManifest manifest) {
        return GSON.toJson(toGson(manifest));
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Defaults for newBuilder().build(): empty title and description, no parent, enabled and
         * not inheritable.
         */
        private String title = "";
        private String description = "";
        private String parent = null;
        private boolean enabled = true;
        private boolean inheritable = false;

        private Builder() {}

        public Builder copyFrom(ProjectManifest manifest) {
            // Reads through the getters, so null text fields in the source become empty strings in
            // the copy.
            this.title = manifest.getTitle();
            this.description = manifest.getDescription();
            this.parent = manifest.getParent();
            this.enabled = manifest.isEnabled();
            this.inheritable = manifest.isInheritable();
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setParent(String parent) {
            this.parent = parent;
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setInheritable(boolean inheritable) {
            this.inheritable = inheritable;
            return this;
        }

        public ProjectManifest build() {
            return new ProjectManifest(title, description, enabled, inheritable, parent);
        }
    }
}
