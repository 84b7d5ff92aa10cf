package com.garvozo.ignition.common.resourcecollection;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.JsonElement;

import java.io.InputStream;
import java.io.Reader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The {@link EffectiveResource} class is used in place of a Resource that may override another Resource instance.
 * The {@link EffectiveResource} will report an effective collection name rather than returning the collection it
 * belongs to. Methods will fall back to delegateResource's implementations where applicable.
 * <p>
 * Note that the data contained in a {@link Resource} is immutable, and thus this serves as more of a "view", or
 * representation of the delegate {@link Resource} with the effective collection name.
 */
public class EffectiveResource implements Resource {

    /**
     * Name reported as this resource's collection, and used in its id; it may differ from the
     * delegate's own collection.
     */
    private final String collectionName;
    private final Resource delegateResource;
    /**
     * Held as an unmodifiable view over the caller's list, so later changes to that list still
     * show through.
     */
    private final List<String> definingCollectionNames;

    /**
     * Constructs a new {@link EffectiveResource} instance with the specified effective collection name and
     * the delegate {@link Resource}. Calls to this constructor will populate {@link #getDefiningCollectionNames()}
     * with a single element: the name of the collection passed as the effective collection name.
     *
     * @param effectiveCollectionName The name used as a collection name
     * @param delegateResource The resource to fall back to.
     */
    public EffectiveResource(String effectiveCollectionName, Resource delegateResource) {
        // The effective name is also the sole defining name, so getDefiningCollectionName() may
        // disagree with this list.
        this(effectiveCollectionName, delegateResource, List.of(effectiveCollectionName));
    }

    /**
     * Constructs a new {@link EffectiveResource} instance with the specified effective collection name, delegate
     * {@link Resource}, and defining collection names. This constructor allows for the caller to provide the
     * {@link #getDefiningCollectionNames()} list.
     *
     * @param effectiveCollectionName  The name used as a collection name
     * @param delegateResource         The resource to fall back to.
     * @param definingCollectionNames  The names of collections that define this resource.
     */
    public EffectiveResource(String effectiveCollectionName, Resource delegateResource, List<String> definingCollectionNames) {
        this.collectionName = effectiveCollectionName;
        this.delegateResource = delegateResource;
        this.definingCollectionNames = Collections.unmodifiableList(definingCollectionNames);
    }

    /**
     * {@inheritDoc}
     * The collection name that this resource appears to belong to, which may be different from the actual collection
     * name returned by {@link #getDefiningCollectionName()}.
     */
    @Override
    public String getCollectionName() {
        return collectionName;
    }

    /**
     * {@inheritDoc}
     * This method returns the defining collection name - the collection that the delegate resource actually
     * belongs to. This value may be different from {@link #getCollectionName()}, the name this resource reports
     * to belong to.
     */
    @Override
    public String getDefiningCollectionName() {
        // Reads the delegate's reported collection name, so a nested EffectiveResource yields its
        // own effective name here.
        return delegateResource.getCollectionName();
    }

    /**
     * {@inheritDoc}
     * This method returns an unmodifiable view of the collection names supplied when this instance was constructed.
     */
    @Override
    public List<String> getDefiningCollectionNames() {
        return definingCollectionNames;
    }

    /**
     * {@inheritDoc}
     * <p>
     * The id combines the effective collection name with the delegate's resource path.
     */
    @Override
    public ResourceId getResourceId() {
        // Built from the effective collection name, so two views of one delegate under different
        // names get different ids.
        return new ResourceId(collectionName, getResourcePath());
    }

    /**
     * {@inheritDoc}
     *
     * Returns the content digest of the delegate {@link Resource}.
     */
    @Override
    public ImmutableBytes getContentDigest() {
        // The digest covers only content and flags, never the collection name, so it matches the
        // delegate's digest.
        return delegateResource.getContentDigest();
    }

    /**
     * {@inheritDoc}
     *
     * Calculates the {@link ResourceSignature} of this {@link Resource} instance.
     */
    @Override
    public ResourceSignature getResourceSignature() {
        // Not cached; a new signature is built on every call because the id is rebuilt from the
        // effective name.
        return new ResourceSignature(getResourceId(), getContentDigest());
    }

    @Override
    public String getResourceName() {
        return delegateResource.getResourceName();
    }

    @Override
    public ResourceType getResourceType() {
        return delegateResource.getResourceType();
    }

    @Override
    public ResourcePath getResourcePath() {
        return delegateResource.getResourcePath();
    }

    @Override
    public @Nullable String getDocumentation() { return delegateResource.getDocumentation(); }

    @Override
    public int getApplicationScope() {
        return delegateResource.getApplicationScope();
    }

    @Override
    public int getVersion() {
        return delegateResource.getVersion();
    }

    @Override
    public boolean isFolder() {
        return delegateResource.isFolder();
    }

    @Override
    public boolean isUnary() {
        return delegateResource.isUnary();
    }

    @Override
    public boolean isRestricted() {
        return delegateResource.isRestricted();
    }

    @Override
    public boolean isOverridable() {
        return delegateResource.isOverridable();
    }

    @Override
    public @NonNull Optional<ImmutableBytes> getData() {
        return delegateResource.getData();
    }

    @Override
    public @NonNull Optional<ImmutableBytes> getData(String key) {
        return delegateResource.getData(key);
    }

    @Override
    public Optional<InputStream> getDataStream(String key) {
        return delegateResource.getDataStream(key);
    }

    @Override
    public Optional<Reader> getDataReader(String key) {
        return delegateResource.getDataReader(key);
    }

    @Override
    public Optional<String> getDataDigest(String key) {
        return delegateResource.getDataDigest(key);
    }

    @Override
    public @NonNull ImmutableSet<String> getDataKeys() {
        return delegateResource.getDataKeys();
    }

    @Override
    public @NonNull Map<String, JsonElement> getAttributes() {
        return delegateResource.getAttributes();
    }

    @Override
    public Optional<JsonElement> getAttribute(String key) {
        return delegateResource.getAttribute(key);
    }

    /**
     * Exposes the wrapped resource so callers can reach the one from the defining collection.
     */
    public Resource getDelegateResource() {
        return delegateResource;
    }
}
