/*
 * Acts as the base for encoders: it builds one pretty-printing Gson from configure(), which
 * subclasses extend with their own adapters. Every read and write method goes through that single
 * instance. The instance is created lazily on the first call, so the overridable configure runs
 * only after a subclass constructor has finished. The encoder also holds the manifest filename
 * that each subclass passes in.
 */
package com.garvozo.ignition.common.resourcecollection.json;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.resourcecollection.AbstractResource;
import com.garvozo.ignition.common.resourcecollection.EffectiveResource;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * Serialization utilities for resource collection classes and objects.
 * <p>
 * Immutable.
 */
public abstract class Encoder {

    /**
     * Guava's memoize builds the Gson at most once, on the first get(), and then returns the same
     * instance, so configure is consulted only once per encoder.
     */
    private final Supplier<Gson> gson = Suppliers.memoize(this::createGson);
    private final String collectionManifestFilename;

    protected Encoder(String collectionManifestFilename) {
        this.collectionManifestFilename = collectionManifestFilename;
    }

    private Gson createGson() {
        // Pretty printing is applied after configure, so all output is indented whatever adapters
        // a subclass adds.
        return configure(new GsonBuilder()).setPrettyPrinting().create();
    }

    /**
     * Subclasses override this, call super first, and chain their own registrations onto the
     * builder it returns. The AbstractResource hierarchy adapter covers every subclass of it, and
     * byte arrays use a dedicated adapter that the resource data maps rely on.
     */
    public GsonBuilder configure(GsonBuilder builder) {
        return builder
            .registerTypeHierarchyAdapter(AbstractResource.class, new ImmutableResourceSerializer())
            .registerTypeAdapter(EffectiveResource.class, new EffectiveResourceSerializer())
            .registerTypeAdapter(LastModification.class, new LastModificationSerializer())
            .registerTypeAdapter(ResourceSignature.class, new ResourceSignatureSerializer())
            .registerTypeAdapter(byte[].class, new JsonUtilities.ByteArrayAdapter());
    }

    /**
     * Get the Gson instance being used by the Encoder for de/serialization.
     * The instance is considered immutable.
     */
    public Gson getGson() {
        return gson.get();
    }

    /**
     * Retrieve the expected Resource Collection Manifest file path.
     *
     * @return the expected filename for the Resource Collection Manifest
     */
    public String getCollectionManifestFilename() {
        return collectionManifestFilename;
    }

    /**
     * Deserialize a {@link RuntimeResourceCollection} from the given json data.
     */
    public RuntimeResourceCollection resourceCollectionFromJson(String json) {
        return resourceCollectionFromJson(new StringReader(json));
    }

    public RuntimeResourceCollection resourceCollectionFromJson(InputStream stream) {
        // Bytes are decoded as UTF-8, matching the charset that stream() writes with.
        return resourceCollectionFromJson(new InputStreamReader(stream, StandardCharsets.UTF_8));
    }

    public RuntimeResourceCollection resourceCollectionFromJson(Reader reader) {
        // The reader is not closed here, so the caller keeps ownership of it and of any stream
        // underneath.
        return gson.get().fromJson(reader, RuntimeResourceCollection.class);
    }

    /**
     * Serialize a {@link RuntimeResourceCollection} to json.
     */
    public String resourceCollectionToJson(RuntimeResourceCollection project) {
        return gson.get().toJson(project);
    }

    /**
     * Deserialize a {@link ResourceCollectionManifest} from json.
     */
    public ResourceCollectionManifest resourceCollectionManifestFromJson(String json) {
        return gson.get().fromJson(json, ResourceCollectionManifest.class);
    }

    public ResourceCollectionManifest resourceCollectionManifestFromJson(Reader reader) {
        return gson.get().fromJson(reader, ResourceCollectionManifest.class);
    }

    public String resourceCollectionManifestToJson(ResourceCollectionManifest manifest) {
        return gson.get().toJson(manifest);
    }

    /**
     * Deserialize a {@link ResourceManifest} from json.
     */
    public ResourceManifest resourceManifestFromJson(String json) {
        return gson.get().fromJson(json, ResourceManifest.class);
    }

    public ResourceManifest resourceManifestFromJson(Reader reader) {
        return gson.get().fromJson(reader, ResourceManifest.class);
    }

    public String resourceManifestToJson(ResourceManifest manifest) {
        return gson.get().toJson(manifest);
    }

    /**
     * Returns a tree instead of text, for callers that embed the manifest in larger JSON.
     */
    public JsonElement resourceManifestToGson(ResourceManifest manifest) {
        return gson.get().toJsonTree(manifest);
    }

    /**
     * Deserialize a {@link LastModification} from json.
     */
    public LastModification lastModificationFromJson(String json) {
        return gson.get().fromJson(json, LastModification.class);
    }

    public LastModification lastModificationFromGson(JsonElement json) {
        return gson.get().fromJson(json, LastModification.class);
    }

    public JsonElement lastModificationToGson(LastModification lastModification) {
        return gson.get().toJsonTree(lastModification);
    }

    public void resourceCollectionManifestToStream(ResourceCollectionManifest manifest, OutputStream stream) throws IOException {
        stream(manifest, stream);
    }

    public void resourceCollectionToStream(RuntimeResourceCollection project, OutputStream stream) throws IOException {
        stream(project, stream);
    }

    public void resourceManifestToStream(ResourceManifest manifest, OutputStream stream) throws IOException {
        stream(manifest, stream);
    }

    private void stream(Object obj, OutputStream stream) throws IOException {
        Writer writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        // The writer is neither closed nor used to close the stream, so the caller's stream stays
        // open.
        gson.get().toJson(obj, writer);
        // OutputStreamWriter buffers its output, so without this flush part of the JSON could
        // never reach the stream.
        writer.flush();
    }
}
