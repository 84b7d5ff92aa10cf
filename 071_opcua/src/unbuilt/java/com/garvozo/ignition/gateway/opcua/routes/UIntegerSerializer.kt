/*
 * Writes a Milo UInteger as a JSON number, which works because UInteger is a Number, and writes
 * JsonNull for a null value.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import java.lang.reflect.Type

class UIntegerSerializer : JsonSerializer<UInteger> {
    override fun serialize(value: UInteger?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // This branch returns from serialize, so the run block executes only when the value is
        // null.
        value?.let {
            return JsonPrimitive(value)
        } ?: run {
            return JsonNull.INSTANCE
        }
    }
}
