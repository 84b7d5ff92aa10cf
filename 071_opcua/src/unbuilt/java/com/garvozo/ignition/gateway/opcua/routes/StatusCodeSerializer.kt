/*
 * Turns a Milo StatusCode into a JSON string for route output, using its symbolic name when one is
 * known and its hex value otherwise.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import java.lang.reflect.Type

class StatusCodeSerializer : JsonSerializer<StatusCode> {
    override fun serialize(value: StatusCode?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val str: String? =
            value?.let {
                // lookup gives the known names for the raw value and the first name is used. An
                // unlisted raw value of 2748 would become "0xabc", lowercase and unpadded.
                StatusCodes
                    .lookup(it.getValue())
                    .map { names -> names[0] }
                    .orElse("0x" + it.getValue().toString(16))
            }

        // A null StatusCode yields JsonNull instead of a string.
        return str?.let { s -> JsonPrimitive(s) }
            ?: JsonNull.INSTANCE
    }
}
