/*
 * Serializes a name/value pair as a JSON object with "parameter" and "value" properties. The value
 * is always written as a string, and a null pair becomes JSON null.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer
import java.lang.reflect.Type

class DiagnosticPairSerializer:JsonSerializer<Pair<String, Any?>> {

    override fun serialize(value:Pair<String, Any?>?, typeOfSrc:Type, context:JsonSerializationContext):JsonElement {
        return if (value != null) {
            JsonObject().apply {
                addProperty("parameter",value.first)
                // A null second element becomes the string "null" rather than JSON null, because
                // Kotlin's toString on a nullable value is used.
                addProperty("value",value.second.toString())
            }
        }
        else {
            JsonNull.INSTANCE
        }
    }

}
