/*
 * Converts a ResourceId to and from a flat JSON object. The key that holds the collection name is
 * chosen by the factory method, so the project form and the collection form cannot read each
 * other's output. Serialization writes the collection name and module every time, but writes type
 * and path only when they carry a value. Deserialization requires the collection name and module
 * as strings and reads type and path as optional values.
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
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.lang.reflect.Type;

public class ResourceIdSerializer implements JsonSerializer<ResourceId>, JsonDeserializer<ResourceId> {

    /**
     * Property names shared by both directions; only the collection key varies between instances.
     */
    private final static String PROJECT = "project";
    private final static String COLLECTION = "collection";
    private final static String MODULE = "module";
    private final static String TYPE = "type";
    private final static String PATH = "path";

    /**
     * The key used for the resource collection whose properties are being serialized. For project-based resources, this
     * is "project", otherwise it is "collection".
     */
    private final String collectionKey;

    /**
     * For example, a collection "demo" in module "m" serializes as
     * {"collection":"demo","module":"m",...} here, and with "project" as the key in forProject.
     */
    public static ResourceIdSerializer forCollection() {
        return new ResourceIdSerializer(COLLECTION);
    }
    public static ResourceIdSerializer forProject() {
        return new ResourceIdSerializer(PROJECT);
    }

    private ResourceIdSerializer(String collectionKey) {
        this.collectionKey = collectionKey;
    }

    @Override
    public ResourceId deserialize(JsonElement e, Type reflectiveType, JsonDeserializationContext context)
        throws JsonParseException {

        if (e.isJsonObject()) {
            final JsonObject obj = e.getAsJsonObject();

            // Only the collection name and module are validated up front, and a number, boolean or
            // nested value under either key is rejected the same as a missing key.
            if (!isString(obj, collectionKey)) {
                throw new JsonParseException("Object missing key \"%s\".".formatted(collectionKey));
            }
            if (!isString(obj, MODULE)) {
                throw new JsonParseException("Object missing key \"%s\".".formatted(MODULE));
            }
            final String collection = JsonUtilities.readString(obj, collectionKey, null);
            final String module = JsonUtilities.readString(obj, MODULE, null);
            // Type and path are not validated; when absent, the null default passes straight into
            // ResourceType and ResourceId.
            final String type = JsonUtilities.readString(obj, TYPE, null);
            final String path = JsonUtilities.readString(obj, PATH, null);

            return new ResourceId(collection, new ResourceType(module, type), path);

        } else {
            throw new JsonParseException("Element must be an object.");
        }
    }

    @Override
    public JsonElement serialize(ResourceId id, Type type, JsonSerializationContext context) {
        final JsonObject obj = new JsonObject();
        obj.addProperty(collectionKey, id.getResourceCollectionName());
        final ResourcePath path = id.getResourcePath();
        obj.addProperty(MODULE, path.getModuleId());
        // A null type is left out rather than written, and on read its absence becomes null again.
        if(path.getType() != null)
            obj.addProperty(TYPE, path.getType());
        // A root path is left out, so reading it back hands null to the ResourceId constructor
        // instead of a path string.
        if (!path.getPath().isRoot()) {
            obj.addProperty(PATH, path.getPath().toString());
        }
        return obj;
    }

    /**
     * This is true only when the key exists and its value is a JSON string primitive.
     */
    private static boolean isString(JsonObject obj, String key) {
        return obj.has(key) && obj.get(key).isJsonPrimitive() && obj.get(key).getAsJsonPrimitive().isString();
    }
}
