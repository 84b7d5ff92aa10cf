/*
 * Converts a ResourceManifest to and from a JSON object of scope, documentation, version, flags,
 * file names and free-form attributes. The two factory methods differ only in the key used for the
 * documentation text, and the collection form also reads the project-style key as a fallback.
 * Missing fields fall back to fixed defaults on read, while serialization writes every field.
 * Nested files and attributes go through the Gson context, so their encoding depends on the
 * adapters registered alongside this one.
 */
package com.garvozo.ignition.common.resourcecollection.json;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.resourcecollection.ResourceManifest;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ResourceManifestSerializer implements JsonSerializer<ResourceManifest>, JsonDeserializer<ResourceManifest> {

    public static ResourceManifestSerializer forCollection() {
        // The collection form writes "description" but can still read older JSON that used
        // "documentation".
        return new ResourceManifestSerializer("description", "documentation");
    }
    public static ResourceManifestSerializer forProject() {
        // The project form has no fallback, so JSON that uses "description" loses its
        // documentation on read.
        return new ResourceManifestSerializer("documentation", null);
    }

    /**
     * This carries the full generic type so the context encodes the attribute map as a map of raw
     * JSON elements.
     */
    private final static Type ATTRIBUTES_TYPE = new TypeToken<Map<String, JsonElement>>(){}.getType();

    private final static String SCOPE = "scope";
    private final static String VERSION = "version";
    private final static String RESTRICTED = "restricted";
    private final static String OVERRIDABLE = "overridable";
    private final static String FILES = "files";
    private final static String ATTRIBUTES = "attributes";

    /**
     * The key used for the manifest documentation. For collection-based resources, this is "description", otherwise it
     * is "documentation".
     */
    private final String descriptionKey;
    /**
     * The fallback for the manifest documentation. For collection-based resources, this is "documentation", otherwise
     * there is no fallback.
     */
    private final String fallbackKey;

    private ResourceManifestSerializer(String descriptionKey, String fallbackKey) {
        this.descriptionKey = descriptionKey;
        this.fallbackKey = fallbackKey;
    }

    @Override
    public ResourceManifest deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
        // The input must be a JSON object; any other element fails here before any field is read.
        final JsonObject object = element.getAsJsonObject();

        final String scope = JsonUtilities.readString(object, SCOPE, null);
        // Defaults when the key is absent are version 1, restricted false and overridable true.
        final int version = JsonUtilities.readInteger(object, VERSION, 1);
        final boolean restricted = JsonUtilities.readBoolean(object, RESTRICTED, false);
        final boolean overridable = JsonUtilities.readBoolean(object, OVERRIDABLE, true);
        // For backwards compatible deserialization, check the fallback key when the description key is absent.
        String documentation = JsonUtilities.readString(object, descriptionKey, null);
        // For example, collection-form JSON with only "documentation":"notes" finds no
        // "description", so this branch returns "notes".
        if (documentation == null && fallbackKey != null) {
            documentation = JsonUtilities.readString(object, fallbackKey, null);
        }

        // A HashSet collapses duplicate file names and drops their order; each array element must
        // be readable as a string.
        final Set<String> files = new HashSet<>();
        JsonUtilities.readArray(element, FILES).ifPresent(arr -> arr.forEach(elem -> files.add(elem.getAsString())));
        // A LinkedHashMap keeps the attribute keys in the order they appear in the JSON object.
        final Map<String,JsonElement> attributes = new LinkedHashMap<>();
        JsonUtilities.readObject(element, ATTRIBUTES).ifPresent(obj -> obj.keySet().forEach(key -> attributes.put(key, obj.get(key))));

        return ResourceManifest
            .newBuilder()
            .setScope(scope)
            .setDocumentation(documentation)
            .setVersion(version)
            .setRestricted(restricted)
            .setOverridable(overridable)
            .setFiles(files)
            .setAttributes(attributes)
            .build();
    }

    @Override
    public JsonElement serialize(ResourceManifest manifest, Type type, JsonSerializationContext context) {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(SCOPE, manifest.getScope());
        // Writing always uses the primary key, so a manifest read through the fallback is written
        // back under "description".
        jsonObject.addProperty(descriptionKey, manifest.getDocumentation());
        jsonObject.addProperty(VERSION, manifest.getVersion());
        jsonObject.addProperty(RESTRICTED, manifest.isRestricted());
        jsonObject.addProperty(OVERRIDABLE, manifest.isOverridable());
        // The file set is serialized by its runtime type and comes back as an array read by the
        // loop above.
        jsonObject.add(FILES, context.serialize(manifest.getFiles()));
        jsonObject.add(ATTRIBUTES, context.serialize(manifest.getAttributes(), ATTRIBUTES_TYPE));
        return jsonObject;
    }
}
