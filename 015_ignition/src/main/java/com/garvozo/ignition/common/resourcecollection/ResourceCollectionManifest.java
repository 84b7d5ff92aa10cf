/*
 * Immutable manifest of a resource collection's global properties (title, description, enabled,
 * inheritable, parent), with a builder for creating and copying one. The constructor turns blank
 * strings into null and the string accessors turn null back into an empty string. Stored fields
 * are therefore null or non-blank, while readers always get a non-null string. copy and toBuilder
 * go through the builder, which reads those accessors and normalises again on build.
 */
package com.garvozo.ignition.common.resourcecollection;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A resource collection manifest contains the global properties associated with a resource collection.
 */
public record ResourceCollectionManifest(
    String title,
    String description,
    boolean enabled,
    boolean inheritable,
    @Nullable String parent
) {

    public static final String PROJECT_MANIFEST_FILE_NAME = "project.json";
    public static final String CONFIG_MANIFEST_FILE_NAME = "config-mode.json";

    /**
     * Normalises blank text to null. For example, a title of "  " is stored as null and title()
     * then returns "". Because record equality uses the stored fields, manifests with titles ""
     * and "  " compare equal.
     */
    public ResourceCollectionManifest(String title, String description, boolean enabled, boolean inheritable, @Nullable String parent) {
        this.title = StringUtils.defaultIfBlank(title, null);
        this.description = StringUtils.defaultIfBlank(description, null);
        this.enabled = enabled;
        this.inheritable = inheritable;
        this.parent = StringUtils.defaultIfBlank(parent, null);
    }

    public @NonNull String title() {
        return StringUtils.defaultString(title);
    }

    public @NonNull String description() {
        return StringUtils.defaultString(description);
    }

    public @NonNull String parent() {
        return StringUtils.defaultString(parent);
    }

    public ResourceCollectionManifest copy() {
        return toBuilder().build();
    }

    /**
     * The consumer edits a fresh builder seeded from this manifest, and the result is a new
     * manifest; this record itself cannot change.
     */
    public ResourceCollectionManifest copy(Consumer<Builder> consumer) {
        Builder builder = toBuilder();
        consumer.accept(builder);
        return builder.build();
    }

    public ResourceCollectionManifest.Builder toBuilder() {
        return newBuilder().copyFrom(this);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Defaults give an enabled, non-inheritable collection with no title, description or
         * parent. The empty strings become null when build runs the constructor.
         */
        private String title = "";
        private String description = "";
        private String parent = null;
        private boolean enabled = true;
        private boolean inheritable = false;

        private Builder() {
        }

        public Builder copyFrom(ResourceCollectionManifest manifest) {
            title = manifest.title();
            description = manifest.description();
            parent = manifest.parent();
            enabled = manifest.enabled();
            inheritable = manifest.inheritable();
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

        public ResourceCollectionManifest build() {
            return new ResourceCollectionManifest(title, description, enabled, inheritable, parent);
        }
    }
}
