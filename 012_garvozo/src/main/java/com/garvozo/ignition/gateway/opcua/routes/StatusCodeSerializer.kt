/*
 * Serializes an OPC UA StatusCode for JSON output as its symbolic name when the stack knows the
 * code, otherwise as a hex string, and a null value as JSON null.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer
import java.lang.reflect.Type
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

class StatusCodeSerializer : JsonSerializer<StatusCode> {
    override fun serialize(
        value: StatusCode?,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement {
        val name = value?.let {
            // The first entry of the looked-up array is used; an unknown code such as 255 falls
            // back to "0xff".
            StatusCodes.lookup(it.value)
                .map(Array<String>::first)
                .orElse("0x${it.value.toString(16)}")
        }
        return name?.let { JsonPrimitive(it) }
            ?: JsonNull.INSTANCE
    }
}
