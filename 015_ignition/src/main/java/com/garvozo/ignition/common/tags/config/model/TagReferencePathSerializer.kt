package com.garvozo.ignition.common.tags.config.model

import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonDeserializationContext
import com.garvozo.ignition.common.gson.JsonDeserializer
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonParseException
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Writes a [TagReferencePath] as a JSON array with one object per location. Each object holds the
 * location's stored reference keys plus its project, module, resource type and resource path, as
 * given by [TagReferenceLocation.entriesWithProjectResourceId], and is read back with
 * [TagReferenceLocation.fromMap]. User and host keys are not written.
 */
class TagReferencePathSerializer : JsonSerializer<TagReferencePath>, JsonDeserializer<TagReferencePath> {

    override fun serialize(
        src: TagReferencePath,
        typeOfSrc: Type,
        context: JsonSerializationContext
    ): JsonElement {
        val array = JsonArray()
        // Locations are written in path order, and deserialize keeps array order, so the path
        // reads back in the same order.
        src.locations.forEach { location ->
            val obj = JsonObject()
            location.entriesWithProjectResourceId().forEach { (key, value) -> obj.addProperty(key, value) }
            array.add(obj)
        }
        return array
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): TagReferencePath {
        // An empty array is accepted and gives a path with no locations.
        if (!json.isJsonArray) {
            throw JsonParseException("Expected an array of tag reference locations, got: $json")
        }
        val locations = json.asJsonArray.map { element ->
            if (!element.isJsonObject) {
                throw JsonParseException("Expected a tag reference location object, got: $element")
            }
            // Every property value is taken as a string before fromMap sees it.
            TagReferenceLocation.fromMap(element.asJsonObject.entrySet().associate { (key, value) -> key to value.asString })
        }
        return TagReferencePath(locations)
    }
}
