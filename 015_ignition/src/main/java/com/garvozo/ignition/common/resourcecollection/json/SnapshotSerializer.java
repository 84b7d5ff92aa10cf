/*
 * Converts a Snapshot to and from a JSON object that holds the collection name, its manifest and
 * its set of resource signatures. The factory methods choose different keys for the name and the
 * manifest, so the project and collection forms are not interchangeable. The manifest and the
 * signatures are handled by the Gson context, so the ResourceSignature adapter and the encoder's
 * ResourceId adapter determine the nested format.
 */
package com.garvozo.ignition.common.resourcecollection.json;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.resourcecollection.Snapshot;

import java.lang.reflect.Type;
import java.util.Set;

public class SnapshotSerializer implements JsonSerializer<Snapshot>, JsonDeserializer<Snapshot> {

    /**
     * The generic set type tells the context to build a Set and to decode each element through the
     * registered ResourceSignature adapter.
     */
    static final Type SET_OF_SIGNATURES = new TypeToken<Set<ResourceSignature>>(){}.getType();
    private final String collectionKey;
    private final String manifestKey;

    public static SnapshotSerializer forCollection() {
        return new SnapshotSerializer("collectionName", "manifest");
    }

    public static SnapshotSerializer forProject() {
        return new SnapshotSerializer("projectName", "projectManifest");
    }

    private SnapshotSerializer(String collectionKey, String manifestKey) {
        this.collectionKey = collectionKey;
        this.manifestKey = manifestKey;
    }

    @Override
    public JsonElement serialize(Snapshot src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonArray signatures = new JsonArray();
        // Each signature is serialized on its own and collected into a plain array, which reads
        // back as a set under SET_OF_SIGNATURES.
        src.getSignatures().forEach(s -> signatures.add(context.serialize(s)));

        final JsonObject obj = new JsonObject();
        obj.addProperty(collectionKey, src.getResourceCollectionName());
        // The manifest is written using its runtime type but read back as
        // ResourceCollectionManifest, so the registered adapter for that class must accept this
        // output.
        obj.add(manifestKey, context.serialize(src.getManifest()));
        obj.add("signatures", signatures);

        return obj;
    }

    @Override
    public Snapshot deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject obj = json.getAsJsonObject();

        // Unlike the other fields, the name has no default and must be present as a string.
        final String collectionName = obj.get(collectionKey).getAsString();
        final ResourceCollectionManifest manifest =
            context.deserialize(obj.get(manifestKey), ResourceCollectionManifest.class);
        final Set<ResourceSignature> signatures =
            context.deserialize(obj.get("signatures"), SET_OF_SIGNATURES);

        return new Snapshot(collectionName, manifest, signatures);
    }
}
