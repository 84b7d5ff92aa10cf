/*
 * Gson serializer that turns a name/value pair into an object with "parameter" and "value"
 * properties, and a null pair into JSON null.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer
import java.lang.reflect.Type
import kotlin.Pair

internal class DiagnosticPairSerializer : JsonSerializer<Pair<String, Any?>?> {
    override fun serialize(value: Pair<String, Any?>?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        if (value != null) {
            JsonObject().apply {
                addProperty("parameter", value.first)
                // The value is always stringified; a null second becomes the text "null", not JSON
                // null.
                addProperty("value", value.second.toString())
            }
        } else JsonNull.INSTANCE
}
