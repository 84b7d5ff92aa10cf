/*
 * Holds the final fields shared by resource implementations and serves them through the Resource
 * getters. The constructor rejects a module-folder path without the folder flag, stores scope 7
 * for any folder, and copies the attribute map into an ImmutableMap. The attribute getters hand
 * out a deep copy of each stored JsonElement, so a caller who edits a returned element leaves the
 * stored one untouched.
 */
package com.garvozo.ignition.common.resourcecollection;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractResource implements Resource {

    protected final String collectionName;
    protected final ResourcePath resourcePath;
    protected final boolean folder;
    protected final boolean unary;
    protected final String documentation;
    protected final ImmutableMap<String, JsonElement> attributes;
    protected final int applicationScope;
    protected final int version;
    protected final boolean restricted;
    protected final boolean overridable;

    protected AbstractResource(String collectionName, ResourcePath resourcePath, int applicationScope, @Nullable String documentation,
                               int version, boolean folder, boolean unary, boolean restricted, boolean overridable, Map<String, JsonElement> attributes) {
        // A path that reports itself as a module folder is accepted only with folder set.
        // Otherwise Guava throws IllegalArgumentException before any field is assigned.
        Preconditions.checkArgument(!resourcePath.isModuleFolder() || folder, "module folder must have folder flag set");

        this.collectionName = collectionName;
        this.resourcePath = resourcePath;
        this.documentation = documentation;
        // folders are always in every scope
        this.applicationScope = folder ? 7 : applicationScope;
        this.restricted = restricted;
        this.overridable = overridable;
        this.folder = folder;
        this.unary = unary;

        // ImmutableMap.copyOf throws NullPointerException on a null map, key or value, so
        // attributes must hold no nulls. Later changes to the caller's map do not reach this copy.
        this.attributes = ImmutableMap.copyOf(attributes);
        this.version = version;
    }

    @Override
    public String getCollectionName() {
        return collectionName;
    }

    @Override
    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    @Override
    public int getApplicationScope() {
        return applicationScope;
    }

    @Override
    public String getDocumentation() {
        return documentation;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public boolean isFolder() {
        return folder;
    }

    @Override
    public boolean isUnary() {
        return unary;
    }

    @Override
    public boolean isRestricted() {
        return restricted;
    }

    /**
     * @return a bool indicating if the resource can be overridden using another collection in the inheritance structure chain.
     */
    @Override
    public boolean isOverridable() {
        return overridable;
    }

    @Override
    public @NonNull ImmutableMap<String, JsonElement> getAttributes() {
        // Builds a new map on every call, deep-copying each value in the stored iteration order.
        // Two calls give equal but separate maps.
        ImmutableMap.Builder<String, JsonElement> deepClone = ImmutableMap.builder();
        attributes.forEach((key, value) -> deepClone.put(key, value.deepCopy()));
        return deepClone.build();
    }

    @Override
    public Optional<JsonElement> getAttribute(String key) {
        // A missing key gives an empty Optional. A present value is deep-copied, as in
        // getAttributes.
        return Optional.ofNullable(attributes.get(key)).map(JsonElement::deepCopy);
    }

    @Override
    public ResourceId getResourceId() {
        // Builds a new ResourceId from the collection name and path on each call; nothing is
        // cached.
        return new ResourceId(collectionName, resourcePath);
    }

    @Override
    public String toString() {
        // Formats as collection name, a slash, then the path's own toString, e.g. collection core
        // with path text a/b gives core/a/b.
        return String.format("%s/%s", collectionName, resourcePath);
    }

}
