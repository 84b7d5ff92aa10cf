/*
 * Converts tag references and designer locations into Gson JSON objects. It also holds a shared
 * pretty-printing Gson instance used to turn them into text. A reference object nests an array
 * built from each of its locations' own toJson, so one call yields the whole tree.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.common.gson.Gson
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation
import com.garvozo.ignition.designer.location.Location

fun TagReference.toJson(): JsonObject = JsonObject().apply json@{
    addProperty("path", tagPath.toStringFull())
    addProperty("type", type.toString())
    // Time is written as a JSON number, not a formatted string.
    addProperty("time", time)
    addProperty("quality", quality.toString())

    add(
        "locations",
        JsonArray().apply {
            referencePath.locations.forEach {
                add(it.toJson())
            }
        },
    )
}

/**
 * Copies each key/value pair from entriesWithProjectResourceId as a string property, in the order
 * that method yields them.
 */
fun TagReferenceLocation.toJson(): JsonObject = JsonObject().apply {
    entriesWithProjectResourceId().forEach { (k, v) ->
        addProperty(k, v)
    }
}

fun Location.toJson(): JsonObject = JsonObject().apply {
    // A blank collection name leaves out the "project" key, so the JSON does not carry an empty
    // project.
    if (resourceId().resourceCollectionName.isNotBlank()) {
        addProperty("project", resourceId().resourceCollectionName)
    }

    addProperty("module", resourceId().resourceType.moduleId())
    addProperty("resourceType", resourceId().resourceType.typeId())

    // The folder path is written only when the path is not the resource type's own folder.
    if (!resourceId().resourcePath.isResourceTypeFolder) {
        addProperty("resourcePath", resourceId().resourcePath.folderPath)
    }

    // The value-map entries come last, so a key equal to one added above, such as "module",
    // replaces the earlier value.
    valueMap().forEach { (k, v) ->
        addProperty(k, v)
    }
}

val gson: Gson = GsonBuilder().setPrettyPrinting().create()
