/*
 * Serializes an OPC UA unsigned integer for JSON output as a plain number, and a null value as
 * JSON null.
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
    override fun serialize(
        value: UInteger?,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement {
        // UInteger is a Number, so JsonPrimitive's number constructor takes it directly; a null
        // value skips the wrap and yields JsonNull.
        return value?.let(::JsonPrimitive) as? JsonElement
            ?: JsonNull.INSTANCE
    }
}
