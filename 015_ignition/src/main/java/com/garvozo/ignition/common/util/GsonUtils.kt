package com.garvozo.ignition.common.util

import com.google.common.reflect.TypeToken
import com.garvozo.ignition.common.gson.Gson
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonDeserializationContext
import com.garvozo.ignition.common.gson.JsonDeserializer
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.gson.JsonSerializer

import java.io.Reader

/**
 * Yields null for JSON null, numbers, booleans, objects and arrays; only a string primitive
 * returns its text.
 */
fun JsonElement.asStringOrNull(): String? = (this as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.asString

/**
 * Returns null both when this element is not an object and when the key is absent, so callers
 * cannot tell the two apart.
 */
operator fun JsonElement.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)

/**
 * The block runs with the new object as receiver, so addProperty and add can be called directly
 * inside it.
 */
inline fun buildJsonObject(block: JsonObject.() -> Unit): JsonObject = JsonObject().apply(block)

/**
 * Same as buildJsonObject, but the block's receiver is a fresh array.
 */
inline fun buildJsonArray(block: JsonArray.() -> Unit): JsonArray = JsonArray().apply(block)

/**
 * Register a serializer for the given [T] type.
 */
inline fun <reified T> GsonBuilder.registerSerializer(serializer: JsonSerializer<T>): GsonBuilder =
    registerTypeAdapter(T::class.java, serializer)

/**
 * Register a deserializer for the given [T] type.
 */
inline fun <reified T> GsonBuilder.registerDeserializer(deserializer: JsonDeserializer<T>): GsonBuilder =
    registerTypeAdapter(T::class.java, deserializer)

/**
 * Register a handler for serializing and deserializing the given [T] type.
 */
inline fun <reified T> GsonBuilder.registerTypeAdapter(handler: JsonHandler<T>): GsonBuilder =
    registerTypeAdapter(T::class.java, handler)

/**
 * Deserialize this [JsonElement] to an instance of [T].
 */
inline fun <reified T : Any> JsonDeserializationContext.deserialize(element: JsonElement): T =
    checkNotNull(deserializeOrNull<T>(element)) {
        "Expected to deserialize ${T::class.java.simpleName} but got null JSON"
    }

/**
 * Deserialize this [JsonElement], or null if the JSON did not map to [T] succesfully.
 */
inline fun <reified T : Any> JsonDeserializationContext.deserializeOrNull(element: JsonElement): T? =
    deserialize<T>(element, object : TypeToken<T>() {}.type)

/**
 * Convert the contents of a given [Reader] into an instance of [T].
 *
 * @param json a [Reader] that may read JSON.
 */
inline fun <reified T : Any> Gson.fromJson(json: Reader): T = fromJson(json, object : TypeToken<T>() {}.type)

/**
 * Attempt to read the contents of this [String] as JSON, assuming an object of [T].
 */
inline fun <reified T : Any> Gson.fromJson(json: String): T = fromJson(json, object : TypeToken<T>() {}.type)

/**
 * Attempt to read this [JsonElement] as a parseable JSON object of type [T].
 */
inline fun <reified T : Any> Gson.fromJson(json: JsonElement): T = fromJson(json, object : TypeToken<T>() {}.type)
