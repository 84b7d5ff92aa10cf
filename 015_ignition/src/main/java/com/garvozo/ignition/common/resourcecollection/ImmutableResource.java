/*
 * Holds a resource's fields through AbstractResource and keeps its data streams in a map copied at
 * construction. The content digest, signature and hash code are computed on first request and
 * cached in atomic references. The stream, reader and hex-digest accessors all go through getData,
 * so a missing key yields an empty Optional from each. Equality compares data entry by entry, then
 * every scalar field, the path, the documentation and the attributes.
 */
package com.garvozo.ignition.common.resourcecollection;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.util.DigestBuilder;

import java.io.InputStream;
import java.io.Reader;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An immutable implementation of {@link Resource}.
 */
public class ImmutableResource extends AbstractResource {
    /**
     * Each cache starts null and is filled by updateAndGet on first use; once a non-null value is
     * stored, later calls return it unchanged.
     */
    private final AtomicReference<ImmutableBytes> digest = new AtomicReference<>();
    private final AtomicReference<ResourceSignature> signature = new AtomicReference<>();
    private final AtomicReference<Integer> hashCode = new AtomicReference<>();
    private final ImmutableMap<String, ImmutableBytes> data;

    @SuppressWarnings("MissingJavadoc")
    ImmutableResource(
        String collectionName,
        ResourcePath resourcePath,
        int applicationScope,
        @Nullable String documentation,
        int version,
        boolean folder,
        boolean unary,
        boolean restricted,
        boolean overridable,
        Map<String, ImmutableBytes> data,
        Map<String, JsonElement> attributes
    ) {
        super(collectionName,
            resourcePath,
            applicationScope, documentation, version,
            folder, unary, restricted, overridable,
            attributes);

        // Copying means later changes to the builder's map do not show through; Guava's copyOf
        // throws NullPointerException on a null key or value.
        this.data = ImmutableMap.copyOf(data);
    }

    @Override
    public @NonNull Optional<ImmutableBytes> getData(String key) {
        // An unknown key gives an empty Optional, never null.
        return Optional.ofNullable(data.get(key));
    }

    @Override
    public Optional<InputStream> getDataStream(String key) {
        return getData(key).map(ImmutableBytes::getBytesAsStream);
    }

    @Override
    public Optional<Reader> getDataReader(String key) {
        return getData(key).map(ImmutableBytes::getBytesAsReader);
    }

    @Override
    public Optional<String> getDataDigest(String key) {
        // Hex SHA-256 of the stream, recomputed on every call rather than cached.
        return getData(key).map(bytes -> DigestBuilder.sha256().update(bytes).buildHexString());
    }

    @Override
    public @NonNull ImmutableSet<String> getDataKeys() {
        // Returns a fresh immutable copy of the key set.
        return ImmutableSet.copyOf(data.keySet());
    }

    @Override
    public ImmutableBytes getContentDigest() {
        // The first call hashes every data stream through getDataDigest plus all attributes; later
        // calls reuse the stored digest.
        return digest.updateAndGet(d -> Objects.requireNonNullElseGet(d, () -> Resource.calculateContentDigest(this)));
    }

    @Override
    public ResourceSignature getResourceSignature() {
        // Combines the resource id with the cached content digest, so a second call does no
        // hashing.
        return signature.updateAndGet(s -> Objects.requireNonNullElseGet(s,
            () -> new ResourceSignature(getResourceId(), getContentDigest())));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if ((o == null) || (getClass() != o.getClass())) return false;

        ImmutableResource that = (ImmutableResource) o;
        // With equal sizes, finding each of our keys in the other map proves both key sets match,
        // so one direction suffices.
        if (data.size() != that.data.size()) return false;
        for (var entry : data.entrySet()) {
            String myKey = entry.getKey();
            ImmutableBytes myValue = entry.getValue();
            if (!that.data.containsKey(myKey)) return false;

            var theirValue = that.data.get(myKey);
            if (!Objects.equals(myValue, theirValue)) return false;
        }

        // The cached digest, signature and hash code are not compared, only the values they are
        // derived from.
        return (this.folder == that.folder) &&
            (this.applicationScope == that.applicationScope) &&
            (this.version == that.version) &&
            (this.restricted == that.restricted) &&
            (this.overridable == that.overridable) &&
            (this.unary == that.unary) &&
            collectionName.equals(that.collectionName) &&
            resourcePath.equals(that.resourcePath) &&
            Objects.equals(documentation, that.documentation) &&
            attributes.equals(that.attributes);
    }

    @Override
    public int hashCode() {
        // Computed once from the same fields that equals compares, so equal resources hash alike.
        return hashCode.updateAndGet(h -> Objects.requireNonNullElseGet(h,
            () -> Objects.hash(collectionName,
                resourcePath, folder, documentation,
                Objects.hash(data.keySet()),
                data.hashCode(),
                attributes, applicationScope, version, restricted,
                overridable, unary)));
    }
}
