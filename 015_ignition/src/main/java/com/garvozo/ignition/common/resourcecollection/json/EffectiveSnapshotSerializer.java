/*
 * Extends a snapshot's JSON with a list of parent collection names. A SnapshotSerializer handles
 * the base fields on both read and write, and this class only adds or reads an array of names. The
 * factory chooses both the base serializer flavour and the array key: "parentCollections" goes
 * with forCollection and "parentProjects" goes with forProject, so the two settings always change
 * together.
 */
package com.garvozo.ignition.common.resourcecollection.json;

import com.google.common.collect.Streams;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.Snapshot;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public class EffectiveSnapshotSerializer
    implements JsonSerializer<RuntimeResourceCollection.EffectiveSnapshot>, JsonDeserializer<RuntimeResourceCollection.EffectiveSnapshot> {

    /**
     * The base snapshot adapter; it works on the same JSON object that this class extends.
     */
    final SnapshotSerializer superAdapter;
    /**
     * The array key for the parent names; it is set only by the two factories.
     */
    final String parentCollectionKey;

    public static EffectiveSnapshotSerializer forCollection() {
        return new EffectiveSnapshotSerializer(SnapshotSerializer.forCollection(), "parentCollections");
    }

    public static EffectiveSnapshotSerializer forProject() {
        return new EffectiveSnapshotSerializer(SnapshotSerializer.forProject(), "parentProjects");
    }

    private EffectiveSnapshotSerializer(SnapshotSerializer superAdapter, String parentCollectionKey) {
        this.superAdapter = superAdapter;
        this.parentCollectionKey = parentCollectionKey;
    }

    @Override
    public RuntimeResourceCollection.EffectiveSnapshot deserialize(
        JsonElement json,
        Type typeOfT,
        JsonDeserializationContext context) throws JsonParseException {

        // The base fields are decoded from the whole object, and only the name, manifest and
        // signatures are copied into the result.
        Snapshot snapshot = superAdapter.deserialize(json, typeOfT, context);

        // A missing array gives an empty parent list rather than a failure, and each element is
        // read as a string.
        List<String> parents = JsonUtilities.readArray(json, parentCollectionKey)
            .map(array -> Streams.stream(array).map(JsonElement::getAsString).toList())
            .orElse(Collections.emptyList());

        return new RuntimeResourceCollection.EffectiveSnapshot(
            snapshot.getResourceCollectionName(),
            snapshot.getManifest(),
            snapshot.getSignatures(),
            parents);
    }

    @Override
    public JsonElement serialize(RuntimeResourceCollection.EffectiveSnapshot src, Type typeOfSrc, JsonSerializationContext context) {
        // The effective snapshot is passed to the base serializer as a plain Snapshot, and its
        // output must be a JSON object for the array to be added to it.
        JsonObject obj = superAdapter.serialize(src, typeOfSrc, context).getAsJsonObject();

        JsonArray parentProjectsArray = new JsonArray();
        // The array is written even when it is empty, so the key is always present in the output.
        src.getParentCollections().forEach(parentProjectsArray::add);
        obj.add(parentCollectionKey, parentProjectsArray);

        return obj;
    }
}
