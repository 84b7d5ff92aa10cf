/*
 * Converts resources to and from JSON objects with an id, a version, optional documentation, an
 * application scope, boolean flags, a map of named byte data, and free-form attributes. When
 * reading, the id is required, while missing fields fall back to defaults: version 1, overridable
 * true, and restricted, unary and folder false. Data bytes are decoded through the byte[] adapter
 * and wrapped in immutable copies, and attribute values are kept as raw JSON elements.
 */
package com.garvozo.ignition.common.resourcecollection.json;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceId;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Serialize/deserialize an immutable {@link Resource}.
 */
public class ImmutableResourceSerializer implements JsonSerializer<Resource>, JsonDeserializer<Resource> {

    @Override
    public Resource deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Map<String, ImmutableBytes> data = new HashMap<>();

        // The data object is optional, and when it is absent the resource gets an empty map.
        JsonUtilities.read(json, "data").ifPresent(elem ->
            elem.getAsJsonObject().entrySet().forEach(e -> {
                // Each value goes through the byte[] adapter registered in Encoder, and the result
                // is copied so the resource does not share the decoded array.
                data.put(e.getKey(), ImmutableBytes.copyOf((byte[]) context.deserialize(e.getValue(), byte[].class)));
            })
        );

        // The id supplies the collection name and path; a resource without one cannot be built.
        var id = (ResourceId) context.deserialize(json.getAsJsonObject().get("id"), ResourceId.class);

        ResourceBuilder builder = Resource.newBuilder()
            .setResourceCollectionName(id.getResourceCollectionName())
            .setResourcePath(id.getResourcePath())
            .setVersion(JsonUtilities.readInteger(json, "version", 1))
            .setDocumentation(JsonUtilities.readString(json, "documentation", null))
            .setApplicationScope(ApplicationScope.parseScope(JsonUtilities.readString(json, "applicationScope", null)))
            .setRestricted(JsonUtilities.readBoolean(json, "restricted", false))
            .setOverridable(JsonUtilities.readBoolean(json, "overridable", true))
            .setUnary(JsonUtilities.readBoolean(json, "unary", false))
            .setData(data);

        // Attribute values are stored as raw JSON elements, with no typing.
        JsonUtilities.readObject(json, "attributes").ifPresent(obj -> {
            obj.keySet().forEach(key -> builder.putAttribute(key, obj.get(key)));
        });

        // The folder flag is set only when true, leaving the builder's own default otherwise.
        if (JsonUtilities.readBoolean(json, "folder", false)) {
            builder.setFolder(true);
        }

        return builder.build();
    }

    @Override
    public JsonElement serialize(Resource src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();

        obj.add("id", context.serialize(src.getResourceId()));
        obj.addProperty("version", src.getVersion());

        // Blank documentation is omitted, so it reads back as null.
        if (StringUtils.isNotBlank(src.getDocumentation())) {
            obj.addProperty("documentation", src.getDocumentation());
        }

        obj.addProperty("applicationScope", ApplicationScope.toCode(src.getApplicationScope()));
        obj.addProperty("restricted", src.isRestricted());
        obj.addProperty("overridable", src.isOverridable());
        obj.addProperty("unary", src.isUnary());

        // The folder flag is written only when true, and an absent flag reads back as false.
        if (src.isFolder()) {
            obj.addProperty("folder", true);
        }

        if (src.isUnary()) {
            obj.addProperty("unary", true);
        }

        // The data field is omitted entirely when there are no keys, which matches the empty map
        // that deserialize produces.
        if (!src.getDataKeys().isEmpty()) {
            Map<String, byte[]> dataMap = new HashMap<>();
            src.getDataKeys().forEach(k -> {
                Optional<ImmutableBytes> data = src.getData(k);
                // Every listed key is expected to have data, but Java checks this assert only when
                // assertions are enabled.
                assert data.isPresent();
                dataMap.put(k, data.get().getBytes());
            });

            // Serializing as a Map with byte[] values routes each value through the byte[]
            // adapter, the same one that deserialize uses.
            obj.add("data", context.serialize(dataMap, Map.class));
        }

        Map<String, JsonElement> attributes = src.getAttributes();
        if (!attributes.isEmpty()) {
            JsonObject attributesMap = new JsonObject();
            attributes.forEach(attributesMap::add);
            obj.add("attributes", attributesMap);
        }

        return obj;
    }
}
