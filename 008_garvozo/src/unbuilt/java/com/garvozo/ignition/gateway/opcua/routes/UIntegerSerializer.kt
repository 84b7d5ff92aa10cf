/*
 * Writes a Milo UInteger as a JSON number and a null value as JSON null.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer

import java.lang.reflect.Type

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

class UIntegerSerializer : JsonSerializer<UInteger> {
    override fun serialize(value: UInteger?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // The cast picks JsonPrimitive's Number constructor, so the value is emitted as a number
        // and not quoted as a string.
        return value?.let { JsonPrimitive(it as Number) } ?: JsonNull.INSTANCE
    }
}
