/*
 * Metadata for a single resource: its scope code, documentation, format version, restricted and
 * overridable flags, the set of file names it holds, and a map of JSON attributes. Instances are
 * built directly or through the Builder, whose copyFrom reads these values from an existing
 * Resource. Equality and hashing cover all seven fields, so two manifests are equal only when
 * every field matches.
 */
package com.garvozo.ignition.common.resourcecollection;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.ApplicationScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class represents the metadata associated with a resource.
 */
public class ResourceManifest {

    /**
     * Used as the Builder's default version, so a manifest built without setVersion or copyFrom
     * reports version 1.
     */
    public static final int RESOURCE_VERSION = 1;

    public static final String RESOURCE_MANIFEST_FILE_NAME = "resource.json";

    public static final String UNARY_RESOURCE_MANIFEST_FILE_NAME = "unary-resource.json";

    private final String scope;
    private final String documentation;
    private final int version;
    private final boolean restricted;
    /**
     * The initial true is always replaced by the constructor argument.
     */
    private boolean overridable = true;
    private final Set<String> files;
    private final Map<String, JsonElement> attributes;

    public ResourceManifest(
        String scope,
        String documentation,
        int version,
        boolean restricted,
        boolean overridable,
        Set<String> files,
        Map<String, JsonElement> attributes
    ) {
        this.scope = scope;
        this.documentation = documentation;
        this.version = version;
        this.restricted = restricted;
        this.overridable = overridable;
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
     * Returns a fresh list copied from the set, so callers can change it without touching this
     * manifest; its order follows the set's iteration order.
     */
    public List<String> getFiles() {
        return new ArrayList<>(files);
    }

    /**
     * Unlike getFiles, this returns the stored map itself rather than a copy.
     */
    public Map<String, JsonElement> getAttributes() {
        return attributes;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ResourceManifest that = (ResourceManifest) o;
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
        // Hashes the same fields that equals compares, keeping the two consistent for use as map
        // keys or in sets.
        return Objects.hash(scope, documentation, version, restricted, overridable, files, attributes);
    }

    public static class Builder {

        /**
         * scope and documentation stay null unless set or copied; files and attributes start as
         * empty mutable collections.
         */
        private String scope;
        private String documentation;
        private int version = RESOURCE_VERSION;
        private boolean restricted = false;
        private boolean overridable = true;
        private Set<String> files = new HashSet<>();
        private Map<String, JsonElement> attributes = new HashMap<>();

        public Builder() {
        }

        /**
         * Reads every field from the resource. The int application scope is converted to its
         * string code, and the resource's data keys become the file names.
         */
        public Builder copyFrom(Resource resource) {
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
         * Stores the given set reference as-is; no copy is made here or in build.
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
         * The builder's own collections are passed straight through, so manifests built twice from
         * one builder share the same file set and attribute map.
         */
        public ResourceManifest build() {
            return new ResourceManifest(scope, documentation, version, restricted, overridable, files, attributes);
        }

    }

}
