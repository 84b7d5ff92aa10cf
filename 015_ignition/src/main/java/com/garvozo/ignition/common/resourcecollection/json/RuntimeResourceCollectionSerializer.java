/*
 * Converts a RuntimeResourceCollection to and from a JSON object with two arrays: the inheritance
 * structure under a key chosen by the factory method, and every resource under "resources". Both
 * arrays are encoded and decoded through the Gson context, so the resource and manifest formats
 * come from the other registered adapters. Reading tolerates missing arrays and rebuilds the
 * resource map keyed by each resource's own id.
 */
package com.garvozo.ignition.common.resourcecollection.json;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.resourcecollection.ImmutableResource;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuntimeResourceCollectionSerializer
    implements JsonSerializer<RuntimeResourceCollection>, JsonDeserializer<RuntimeResourceCollection> {

    /**
     * The collection form stores the inheritance structure under "manifests" and the project form
     * under "projects"; each reads only its own key.
     */
    public static RuntimeResourceCollectionSerializer forCollection() {
        return new RuntimeResourceCollectionSerializer("manifests");
    }

    public static RuntimeResourceCollectionSerializer forProject() {
        return new RuntimeResourceCollectionSerializer("projects");
    }

    final String manifestsKey;

    private RuntimeResourceCollectionSerializer(String manifestsKey) {
        this.manifestsKey = manifestsKey;
    }

    /**
     * The type token lets the context build each array element as a NamedManifest instead of a
     * generic structure.
     */
    private final Type listOfNamedManifests = new TypeToken<List<NamedManifest>>(){}.getType();

    @Override
    public RuntimeResourceCollection deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A missing array yields an empty list rather than failing.
        List<NamedManifest> projects = JsonUtilities.readArray(json, manifestsKey)
            .map(a -> (List<NamedManifest>)context.deserialize(a, listOfNamedManifests))
            .orElse(Collections.emptyList());
        final Map<ResourceId, Resource> resources = new HashMap<>();
        // Each resource is stored under the id it reports, so if two entries share an id, the
        // later one replaces the earlier.
        JsonUtilities.readArray(json, "resources").ifPresent(a -> {
            a.forEach(element -> {
                // Resources are read and written as ImmutableResource, so that type's adapter
                // handles both directions.
                final Resource r = context.deserialize(element, ImmutableResource.class);
                resources.put(r.getResourceId(), r);
            });
        });
        return new RuntimeResourceCollection(projects, resources);
    }

    @Override
    public JsonElement serialize(RuntimeResourceCollection project, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject obj = new JsonObject();
        // The inheritance structure written here is read back by the list deserialization above.
        obj.add(manifestsKey, context.serialize(project.getInheritanceStructure()));
        final JsonArray resources = new JsonArray();
        // Only the map values are written; the ids are not stored as keys and are recovered from
        // each resource on read.
        project
            .getAllResources()
            .values()
            .forEach(r -> resources.add(context.serialize(r, ImmutableResource.class)));
        obj.add("resources", resources);
        return obj;
    }
}
