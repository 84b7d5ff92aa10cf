package com.garvozo.ignition.common.resourcecollection;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.util.DigestBuilder;

import java.io.InputStream;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * {@link Resource} is an atomic piece of data that lives within a {@link ResourceCollection}.
 * A {@link Resource} will have a path, type, and data; in addition, it will be bound to some
 * <em>scope</em> and may include some arbitrary <em>attributes</em>.
 * <p>
 * Data is maintained in namespaced streams; the default data stream is "data.bin", suitable for storing arbitrary
 * binary data. Module {@link Resource}'s are free to use any unique text keys for their streams.
 */
public interface Resource {
    String PLATFORM_MODULE_ID = "ignition";
    /**
     * The key used by getData() and by the single-argument putData overloads.
     */
    String DEFAULT_DATA_KEY = "data.bin";
    String DEFAULT_JSON_KEY = "config.json";
    String DEFAULT_BACKUP_JSON_KEY = "backupConfig.json";
    /**
     * A unary resource must have this name, ignoring case; ResourceBuilder.build() enforces it.
     */
    String UNARY_RESOURCE_NAME = "_unary";

    /**
     * Retrieves the name of the collection that this resource appears to belong to.
     * In most cases, this value will be equal to {@link #getDefiningCollectionName()}, however, in some cases
     * the resource may not belong to the collection & instead may be defined by a different collection.
     */
    String getCollectionName();

    /**
     * Retrieves the name of the collection that defines this resource. This value is, by default, the same
     * value that will be returned by {@link #getCollectionName()}.
     */
    default String getDefiningCollectionName() {
        return getCollectionName();
    }

    /**
     * Retrieves a list of collection names used to resolve this resource.
     * <p>
     * By default, this method returns a list containing exactly one element: the name returned by
     * {@link #getDefiningCollectionName()}.
     */
    default List<String> getDefiningCollectionNames() {
        return List.of(getDefiningCollectionName());
    }

    /**
     * The full path for this resource.
     */
    ResourcePath getResourcePath();

    /**
     * Retrieves the name part of the path of this resource.
     */
    default String getResourceName() {
        return getResourcePath().getName();
    }

    default String getFolderPath() {
        return getResourcePath().getPath().toString();
    }

    default ResourceType getResourceType() {
        return getResourcePath().getResourceType();
    }

    /**
     * Returns whether this resource is a unary resource, i.e. a singleton resource that is, by convention,
     * named _unary.
     *
     * @return true if this resource is unary, false otherwise
     */
    boolean isUnary();
    
    /**
     * @return the documentation for this resource, or <code>null</code> if it is not set.
     */
    @Nullable String getDocumentation();

    /**
     * Convenience shortcut for {@link #getData(String)}, using the "data.bin" key.
     *
     * @return the default data for this resource, if set.
     */
    default @NonNull Optional<ImmutableBytes> getData() {
        return getData(DEFAULT_DATA_KEY);
    }

    /**
     * Get some binary data associated with the given key.
     *
     * @param key the identifying name for the data
     * @return the data, if available and set.
     */
    @NonNull Optional<ImmutableBytes> getData(String key);

    Optional<InputStream> getDataStream(String key);

    Optional<Reader> getDataReader(String key);

    @NonNull ImmutableSet<String> getDataKeys();

    Optional<String> getDataDigest(String key);

    @NonNull Map<String, JsonElement> getAttributes();

    default Optional<JsonElement> getAttribute(String key) {
        return Optional.ofNullable(getAttributes().get(key));
    }

    int getApplicationScope();

    int getVersion();

    boolean isFolder();

    default boolean isModuleFolder() {
        // A folder with no type id is a module folder.
        return isFolder() && getResourceType().typeId() == null;
    }

    default boolean isResourceTypeFolder() {
        // A typed folder at the root path is a resource-type folder.
        return isFolder() && getResourceType().typeId() != null && getResourcePath().getPath().isRoot();
    }

    default boolean isSingletonResource() {
        // A typed non-folder resource at the root path counts as a singleton.
        return !isFolder() && getResourceType().typeId() != null && getResourcePath().getPath().isRoot();
    }

    /**
     * Returns true if this resources folder path cannot be changed by UI actions.
     *
     * @return true if this resource cannot be copied/moved to another folder.
     */
    boolean isRestricted();

    /**
     * Returns a digest of the resource's content.
     */
    ImmutableBytes getContentDigest();

    /**
     * Returns the signature of this resource, combining its id and content digest.
     */
    ResourceSignature getResourceSignature();

    /**
     * Returns the id of this resource, which is the combination of the Resource Collection name + the Resource Path.
     */
    default ResourceId getResourceId() {
        return new ResourceId(getCollectionName(), getResourcePath());
    }

    /**
     * Returns a copy of this resource.
     */
    default Resource copy() {
        // The copy is always an ImmutableResource built by ResourceBuilder, whatever type this
        // resource is.
        return toBuilder().build();
    }

    /**
     * Sorta like SQL update, lets you modify an object during it's "copy".
     * This is really just a short hand for
     * <pre>
     * ResourceBuilder builder = resource.toBuilder();
     * consumer.accept(builder);
     * return builder.build();
     * </pre>
     * @param consumer the ResourceBuilder to update
     * @return the updated resource.
     */
    default Resource copy(Consumer<ResourceBuilder> consumer) {
        ResourceBuilder builder = toBuilder();
        consumer.accept(builder);
        return builder.build();
    }

    /**
     * Returns this resource with the provided attribute.
     * @param key the key with which to associate the attribute value
     * @param value the attribute value
     * @return the updated resource.
     */
    default Resource copyWithAttribute(String key, JsonElement value) {
        // An existing value under the key is replaced.
        return copy(builder -> builder.putAttribute(key, value));
    }

    /**
     * Returns a new {@link ResourceBuilder} with the same data, path, and attributes. This method provides a mutable
     * copy of this object's data so you can alter it and create a new instance with {@link ResourceBuilder#build()}.
     * @return a new ResourceBuilder
     */
    default ResourceBuilder toBuilder() {
        return newBuilder().copyFrom(this);
    }

    /**
     * Takes a resource's data and hashes it into a {@link DigestBuilder}.
     * Hashes all data values and attributes.
     *
     * @param resource Resource to hash data for
     * @return the resource data digest.
     */
    static ImmutableBytes calculateContentDigest(Resource resource) {
        return calculateContentDigest(resource, Predicates.alwaysTrue());
    }

    /**
     * Takes a resource's data and hashes it into a {@link DigestBuilder}. Excludes any attributes that do not match
     * the provided attribute filter.
     *
     * @param resource Resource to hash data for
     * @param attributeFilter filter that determines which attributes should be included in the final digest
     * @return the resource data digest.
     */
    static ImmutableBytes calculateContentDigest(Resource resource, Predicate<String> attributeFilter) {
        DigestBuilder digestBuilder = DigestBuilder.sha256();

        // Collection name, path and folder flag are not hashed, so equal content in other places
        // gets equal digests.
        digestBuilder.update(resource.getApplicationScope());
        // A null documentation adds nothing, so null and "" may produce the same digest.
        if (resource.getDocumentation() != null) {
            digestBuilder.update(resource.getDocumentation());
        }
        digestBuilder.update(resource.getVersion());
        digestBuilder.update(resource.isUnary());
        digestBuilder.update(resource.isRestricted());
        digestBuilder.update(resource.isOverridable());
        // Keys are sorted so the digest does not depend on map order; a missing data digest hashes
        // as "".
        resource.getDataKeys().stream()
            .sorted()
            .forEach(key -> digestBuilder.update(key).update(resource.getDataDigest(key).orElse("")));

        Map<String, JsonElement> attributes = resource.getAttributes();
        attributes.keySet().stream()
            .filter(attributeFilter)
            .sorted()
            .forEach(key ->
                digestBuilder.update(key).update(attributes.get(key).toString()));

        return ImmutableBytes.copyOf(digestBuilder.build());
    }

    /**
     * Returns a new {@link ResourceBuilder}.
     */
    static ResourceBuilder newBuilder() {
        return new ResourceBuilder();
    }

    /**
     * If false, this resource cannot be overridden by an inherited project or other overlay mechanism.
     *
     * @return true if this resource can be overridden, false otherwise.
     */
    boolean isOverridable();
}
