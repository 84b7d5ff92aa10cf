package com.garvozo.ignition.common.resourcecollection;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.ApplicationScope;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.NonNull;

/**
 * A {@link ResourceBuilder} simplifies the mutation of existing immutable resource instances and serves as a mechanism
 * for constructing new {@link Resource}s.
 *
 * @see Resource#toBuilder()
 */
public class ResourceBuilder {
    /**
     * Defaults apply to new resources; copyFrom overwrites every field.
     */
    private String resourceCollectionName = "";
    private ResourcePath resourcePath = ResourcePath.createModuleRoot("");
    private String documentation = null;
    private Map<String, ImmutableBytes> data = new HashMap<>();
    private Map<String, JsonElement> attributes = new HashMap<>();
    /**
     * Default application scope used when none is set.
     */
    private int applicationScope = 7;
    private boolean restricted = false;
    private boolean overridable = true;
    private boolean folder = false;
    private boolean unary = false;
    private int version = 1;


    ResourceBuilder() {}

    /** Copies all values from a given {@link Resource}. */
    public ResourceBuilder copyFrom(Resource resource) {
        setResourceCollectionName(resource.getCollectionName());
        setResourcePath(resource.getResourcePath());
        setApplicationScope(resource.getApplicationScope());
        setDocumentation(resource.getDocumentation());
        setVersion(resource.getVersion());
        setFolder(resource.isFolder());
        setUnary(resource.isUnary());
        setRestricted(resource.isRestricted());
        setOverridable(resource.isOverridable());

        // Data keys without a value are skipped; the values are added to the current map, which is
        // not cleared first.
        resource.getDataKeys().forEach(key -> resource.getData(key).ifPresent(bytes -> putData(key, bytes)));

        // Unlike data, attributes are replaced entirely rather than merged.
        setAttributes(resource.getAttributes());
        return this;
    }

    /**
     * Sets the Resource id.
     *
     * @see Resource#getResourceId()
     */
    public ResourceBuilder setResourceId(ResourceId id) {
        setResourceCollectionName(id.getResourceCollectionName());
        setResourcePath(id.getResourcePath());
        return this;
    }

    /**
     * Sets the collection name, to join against the path in the overall {@link Resource} id.
     *
     * @see Resource#getResourceId()
     * @see ResourceId#getResourceCollectionName()
     */
    public ResourceBuilder setResourceCollectionName(String collectionName) {
        this.resourceCollectionName = collectionName;
        return this;
    }

    /**
     * Sets the location of the resource in a {@link ResourceCollection} hierarchy, to join against the
     * collection name in the overall {@link Resource} id.
     *
     * @see Resource#getResourceId()
     * @see ResourceId#getResourcePath()
     */
    public ResourceBuilder setResourcePath(ResourcePath resourcePath) {
        this.resourcePath = resourcePath;
        return this;
    }

    public ResourceBuilder setDocumentation(String documentation) {
        this.documentation = documentation;
        return this;
    }

    /**
     * Set the data of this resource to a copy of the provided data, each value copied into an {@link ImmutableBytes}.
     */
    public ResourceBuilder setDataBytes(@NonNull Map<String, byte[]> data) {
        // Copied into a mutable map, so later changes to the caller's map do not show through.
        return setData(new HashMap<>(Maps.transformValues(data, ImmutableBytes::copyOf)));
    }

    /**
     * Set the data of this resource to the provided map. The map is used directly, not copied.
     * <p>
     * To replace the contents of this resource's existing data instead, use {@link #clearData()}, followed
     * by put operations.
     */
    public ResourceBuilder setData(@NonNull Map<String, ImmutableBytes> data) {
        // Later put, remove or clear calls act on the caller's map; an unmodifiable map makes them
        // throw.
        this.data = data;
        return this;
    }

    /**
     * Sets the data of this resource to use the given byte array.
     * This is the equivalent of {@link ResourceBuilder#putData(String, byte[])} using
     * {@link Resource#DEFAULT_DATA_KEY} as the key.
     * @param data the data
     * @return this
     */
    public ResourceBuilder putData(byte @NonNull [] data) {
        return putData(ImmutableBytes.copyOf(data));
    }

    /**
     * Sets the data of this resource to use the given String.
     * This is the equivalent of {@link ResourceBuilder#putData(String, String)} using
     * {@link Resource#DEFAULT_DATA_KEY} as the key.
     * @param string the data
     * @return this
     */
    public ResourceBuilder putData(@NonNull String string) {
        return putData(ImmutableBytes.ofString(string));
    }

    /**
     * Sets the data of this resource to use the given {@link ImmutableBytes}
     * This is the equivalent of {@link ResourceBuilder#putData(String, ImmutableBytes)} using
     * {@link Resource#DEFAULT_DATA_KEY} as the key.
     * @param data the data
     * @return this
     */
    public ResourceBuilder putData(@NonNull ImmutableBytes data) {
        this.data.put(Resource.DEFAULT_DATA_KEY, data);
        return this;
    }

    /**
     * Associates the given key with the given array, copying the array into {@link ImmutableBytes}.
     *
     * @param name the data key
     * @param data the data
     * @return this
     */
    public ResourceBuilder putData(@NonNull String name, byte @NonNull [] data) {
        return putData(name, ImmutableBytes.copyOf(data));
    }

    /**
     * Associates the given key with a string of data, wrapping the {@link String} in {@link ImmutableBytes}.
     * This is a wrapper method around {@link ImmutableBytes#ofString(String)}.
     *
     * @param name the data key
     * @param string the data
     * @return this
     */
    public ResourceBuilder putData(@NonNull String name, @NonNull String string) {
        return putData(name, ImmutableBytes.ofString(string));
    }

    /**
     * Associates the given key with the given {@link ImmutableBytes}.
     *
     * @param name the data key
     * @param data the data
     * @return this
     */
    public ResourceBuilder putData(@NonNull String name, @NonNull ImmutableBytes data) {
        this.data.put(name, data);
        return this;
    }

    /**
     * Adds all of the values from the specified map as data into this instance. Note that this modifies
     * the current {@link ResourceBuilder} instance's internal data map implementation.
     * @param data the data
     * @return this
     */
    public ResourceBuilder putAllData(Map<String, ImmutableBytes> data) {
        this.data.putAll(data);
        return this;
    }

    /**
     * Removes the data for the specified key from this resource.
     * This is a destructive operation.
     *
     * @param name the data key
     * @return this, sans the specified key data mapping.
     */
    public ResourceBuilder removeData(@NonNull String name) {
        this.data.remove(name);
        return this;
    }

    /**
     * Clears all data from this resource.
     * This is destructive operation.
     *
     * @return this, sans any data.
     */
    public ResourceBuilder clearData() {
        data.clear();
        return this;
    }

    /**
     * Sets the attributes of this resource.
     * This is a shallow <em>copy</em> of the provided <code>attributes</code> map.
     *
     * @param attributes The attributes mapped to their corresponding keys
     *
     * @return a resource builder with the attributes provided in the map argument
     */
    public ResourceBuilder setAttributes(@NonNull Map<String, JsonElement> attributes) {
        // Copied so later put and remove calls never change the caller's map.
        this.attributes = new HashMap<>(attributes);
        return this;
    }

    /**
     * Adds the boolean value of an attribute to this resource.
     *
     * @param key The new key to associate with the attribute
     * @param value The attribute to associate with the key
     *
     * @return a resource builder with the new attribute associated with the provided key
     */
    public ResourceBuilder putAttribute(String key, boolean value) {
        attributes.put(key, new JsonPrimitive(value));
        return this;
    }

    /**
     * Adds the integer value of an attribute to this resource.
     *
     * @param key The new key to associate with the attribute
     * @param value The attribute to associate with the key
     *
     * @return a resource builder with the new attribute associated with the provided key
     */
    public ResourceBuilder putAttribute(String key, int value) {
        attributes.put(key, new JsonPrimitive(value));
        return this;
    }

    /**
     * Adds the long value of an attribute to this resource.
     *
     * @param key The new key to associate with the attribute
     * @param value The attribute to associate with the key
     *
     * @return a resource builder with the new attribute associated with the provided key
     */
    public ResourceBuilder putAttribute(String key, long value) {
        attributes.put(key, new JsonPrimitive(value));
        return this;
    }

    /**
     * Adds the string value of an attribute to this resource.
     *
     * @param key The new key to associate with the attribute
     * @param value The attribute to associate with the key
     *
     * @return a resource builder with the new attribute associated with the provided key
     */
    public ResourceBuilder putAttribute(String key, String value) {
        attributes.put(key, new JsonPrimitive(value));
        return this;
    }

    /**
     * Adds the JSON value of an attribute to this resource.
     *
     * @param key The new key to associate with the attribute
     * @param value The attribute to associate with the key
     *
     * @return a resource builder with the new attribute associated with the provided key
     */
    public ResourceBuilder putAttribute(String key, JsonElement value) {
        attributes.put(key, value);
        return this;
    }

    /**
     * Removes the specified <code>key</code> from this resource builder's attributes.
     *
     * @param key The key to remove
     *
     * @return a resource builder without the attribute associated with the provided key
     */
    public ResourceBuilder removeAttribute(@NonNull String key) {
        this.attributes.remove(key);
        return this;
    }

    /**
     * Removes all attributes from this resource builder.
     *
     * @return a resource builder without any attributes
     */
    public ResourceBuilder clearAttributes() {
        attributes.clear();
        return this;
    }

    public ResourceBuilder setApplicationScope(int scope) {
        this.applicationScope = scope;
        return this;
    }

    public ResourceBuilder setApplicationScope(String scope) {
        // Parsed from the scope text by ApplicationScope.
        this.applicationScope = ApplicationScope.parseScope(scope);
        return this;
    }

    public ResourceBuilder setRestricted(boolean restricted) {
        this.restricted = restricted;
        return this;
    }

    public ResourceBuilder setOverridable(boolean overridable) {
        this.overridable = overridable;
        return this;
    }

    public ResourceBuilder setVersion(int version) {
        this.version = version;
        return this;
    }

    public ResourceBuilder setFolder(boolean folder) {
        this.folder = folder;
        return this;
    }

    public ResourceBuilder setUnary(boolean unary) {
        this.unary = unary;
        return this;
    }

    public Resource build() {
        // Fails only for null; an empty collection name passes.
        Preconditions.checkNotNull(resourceCollectionName);
        Preconditions.checkNotNull(resourcePath);
        Preconditions.checkNotNull(data);
        Preconditions.checkNotNull(attributes);

        // The unary name check ignores case, so "_UNARY" is also accepted.
        if (unary) {
            Preconditions.checkArgument(
                Resource.UNARY_RESOURCE_NAME.equalsIgnoreCase(resourcePath.getName()),
                "Unary resources must have a name of '%s'",
                Resource.UNARY_RESOURCE_NAME
            );
        }

        // ImmutableResource copies the data map, so this builder can be reused without affecting
        // the built resource.
        return new ImmutableResource(resourceCollectionName,
            resourcePath,
            applicationScope,
            documentation,
            version,
            folder,
            unary,
            restricted,
            overridable,
            data,
            attributes);
    }
}
