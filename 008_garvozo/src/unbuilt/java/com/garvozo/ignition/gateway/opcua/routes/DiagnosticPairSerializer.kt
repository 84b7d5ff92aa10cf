/*
 * Turns a string-keyed pair into a JSON object with "parameter" and "value" fields, or into JSON
 * null when the pair itself is null.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer
import java.lang.reflect.Type
import kotlin.Pair

class DiagnosticPairSerializer : JsonSerializer<Pair<String, Any>> {

    override fun serialize(value: Pair<String, Any>?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return value?.let {
            JsonObject().apply {
                addProperty("parameter", it.first)
                // Values are stored via toString, so Pair("rate", 2.5) becomes
                // {"parameter":"rate","value":"2.5"}, and numbers come out as JSON strings.
                addProperty("value", it.second.toString())
            }
        } ?: JsonNull.INSTANCE
    }
}
