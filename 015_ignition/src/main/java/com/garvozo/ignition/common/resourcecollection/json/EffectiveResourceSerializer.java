/*
 * Maps an effective resource to an object with collectionName, definingCollections and delegate
 * fields, and rebuilds it from those same three fields.
 */
package com.garvozo.ignition.common.resourcecollection.json;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.resourcecollection.EffectiveResource;
import com.garvozo.ignition.common.resourcecollection.ImmutableResource;
import com.garvozo.ignition.common.resourcecollection.Resource;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Serialize/deserialize an {@link EffectiveResource}.
 */
public class EffectiveResourceSerializer implements JsonSerializer<EffectiveResource>, JsonDeserializer<EffectiveResource> {

    @Override
    public EffectiveResource deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        String collection = object.get("collectionName").getAsString();
        // The list is decoded as a raw List, so its elements are whatever the context yields for
        // untyped JSON values, and the cast to List<String> is unchecked.
        var collections = (List<String>) context.deserialize(object.get("definingCollections"), List.class);
        // The delegate is always rebuilt as an ImmutableResource, whatever concrete resource type
        // was written.
        Resource resource = context.deserialize(object.get("delegate"), ImmutableResource.class);

        // The constructor takes the name, the resource and then the collections, which is not the
        // order the fields appear in the JSON.
        return new EffectiveResource(collection, resource, collections);
    }

    @Override
    public JsonElement serialize(EffectiveResource src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("collectionName", src.getCollectionName());
        obj.add("definingCollections", context.serialize(src.getDefiningCollectionNames()));
        // The delegate is serialized through the context, so the adapter chosen depends on its
        // runtime type.
        obj.add("delegate", context.serialize(src.getDelegateResource()));
        return obj;
    }
}
