/*
 * Converts a named resource-collection manifest to and from a flat JSON object holding its name
 * and the manifest's title, description, enabled, parent and inheritable fields.
 */
package com.garvozo.ignition.gateway.web.serializers;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;

import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;

public class NamedManifestSerializer implements JsonSerializer<NamedManifest>, JsonDeserializer<NamedManifest> {

    @Override
    public JsonElement serialize(NamedManifest src, Type typeOfSrc, JsonSerializationContext context) {
        ResourceCollectionManifest manifest = src.manifest();

        JsonObject obj = new JsonObject();
        obj.addProperty("name", src.name());
        obj.addProperty("description", manifest.description());
        obj.addProperty("title", manifest.title());
        obj.addProperty("enabled", manifest.enabled());
        // A null parent is written as an empty string, so after a round trip it comes back as ""
        // rather than null.
        obj.addProperty("parent", StringUtils.defaultString(manifest.parent()));
        obj.addProperty("inheritable", manifest.inheritable());
        return obj;
    }

    @Override
    public NamedManifest deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Every one of the six keys must be present: a missing key gives null from get and the
        // getAs call on it throws; a non-object input throws here.
        JsonObject object = json.getAsJsonObject();
        // Constructor arguments are positional: title, description, enabled, inheritable, parent,
        // which differs from the write order above.
        return new NamedManifest(object.get("name").getAsString(),
                new ResourceCollectionManifest(object.get("title").getAsString(),
                        object.get("description").getAsString(),
                        object.get("enabled").getAsBoolean(),
                        object.get("inheritable").getAsBoolean(),
                        object.get("parent").getAsString()));
    }

}
