/*
 * Represents a resource whose data entries are files on disk that are opened only when a caller
 * asks for them, so no data bytes are held in memory. The content digest is computed once in the
 * constructor through Resource.calculateContentDigest, and equality and hashing use the collection
 * name, resource path and that digest. copyWithAttribute builds a new instance that shares the
 * same data-file map. The read methods return an empty Optional for a missing key or an I/O
 * failure, logging the failure instead of throwing.
 */
package com.garvozo.ignition.gateway.resourcecollection;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.resourcecollection.AbstractResource;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link AbstractResource} that streams all data from disk when requested.
 */
public class StreamingResource extends AbstractResource {

    /**
     * Maps each data key to its file record; the file is read again on every data request.
     */
    private final ImmutableMap<String, ResourceDataFile> dataFiles;
    /**
     * Fixed at construction, so reading it later costs nothing.
     */
    private final ImmutableBytes contentDigest;

    StreamingResource(
        String collectionName,
        ResourcePath resourcePath,
        int applicationScope,
        @Nullable String documentation,
        int version,
        boolean folder,
        boolean unary,
        boolean restricted,
        boolean overridable,
        Map<String, JsonElement> attributes,
        ImmutableMap<String, ResourceDataFile> dataFiles) {
        super(collectionName, resourcePath, applicationScope, documentation, version, folder, unary, restricted, overridable, attributes);
        // dataFiles must be assigned before the digest call below, because that call receives this
        // object while it is still being built.
        this.dataFiles = dataFiles;
        this.contentDigest = Resource.calculateContentDigest(this);
    }

    /**
     * The attribute map is copied into a mutable map, so put replaces an existing value for the
     * key; the new instance computes its own digest in its constructor.
     */
    public Resource copyWithAttribute(String key, JsonElement value) {
        Map<String, JsonElement> attributeCopy = new HashMap<>(this.attributes);
        attributeCopy.put(key, value);

        return new StreamingResource(
            collectionName,
            resourcePath,
            applicationScope,
            documentation,
            version,
            folder,
            unary,
            restricted,
            overridable,
            ImmutableMap.copyOf(attributeCopy),
            dataFiles
        );
    }

    @Override
    public ImmutableBytes getContentDigest() {
        return contentDigest;
    }

    @Override
    public ResourceSignature getResourceSignature() {
        // A new signature is built on each call from the resource id and the cached digest.
        return new ResourceSignature(getResourceId(), getContentDigest());
    }

    @Override
    public @NonNull ImmutableSet<String> getDataKeys() {
        return ImmutableSet.copyOf(dataFiles.keySet());
    }

    @Override
    public Optional<String> getDataDigest(String key) {
        // A key with no data file yields an empty Optional rather than an error.
        return Optional.ofNullable(dataFiles.get(key))
            .map(ResourceDataFile::digest);
    }

    @Override
    public Optional<InputStream> getDataStream(String key) {
        return Optional.ofNullable(dataFiles.get(key))
            .flatMap(dataFile -> {
                try {
                    // The caller owns the returned stream and must close it.
                    return Optional.of(Files.newInputStream(dataFile.file()));
                } catch (IOException ex) {
                    LoggerFactory.getLogger(Resource.class).error("Failed to open input stream for {}/{}", getResourceId(), key, ex);
                    return Optional.empty();
                }
            });
    }

    @Override
    public Optional<Reader> getDataReader(String key) {
        return Optional.ofNullable(dataFiles.get(key))
            .flatMap(dataFile -> {
                try {
                    // Files.newBufferedReader decodes the file as UTF-8; the caller must close the
                    // reader.
                    return Optional.of(Files.newBufferedReader(dataFile.file()));
                } catch (IOException ex) {
                    LoggerFactory.getLogger(Resource.class).error("Failed to open reader for {}/{}", getResourceId(), key, ex);
                    return Optional.empty();
                }
            });
    }

    @Override
    public @NonNull Optional<ImmutableBytes> getData(String key) {
        // Loads the whole file into memory; the stream is closed in the finally block whether the
        // read succeeds or fails.
        return getDataStream(key)
            .flatMap(stream -> {
                try {
                    return Optional.of(ImmutableBytes.fromStream(stream));
                } catch (Exception e) {
                    LoggerFactory.getLogger(Resource.class).error("Failed to read bytes for {}/{}", getResourceId(), key, e);
                    return Optional.empty();
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            });
    }

    @Override
    public boolean equals(Object o) {
        // Only the collection name, resource path and content digest are compared, and the
        // getClass check means an instance of a subclass never equals a StreamingResource.
        if (o == null || getClass() != o.getClass()) return false;
        StreamingResource that = (StreamingResource) o;
        return Objects.equals(collectionName, that.collectionName) && Objects.equals(resourcePath, that.resourcePath) && Objects.equals(contentDigest, that.contentDigest);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal instances get equal hash codes.
        return Objects.hash(collectionName, resourcePath, contentDigest);
    }
}
