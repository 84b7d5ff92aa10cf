/*
 * Turns a Milo StatusCode into JSON: a known code becomes its name string, an unknown code becomes
 * a hex string, and null becomes JSON null.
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
    override fun serialize(value: StatusCode?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // When lookup finds the code, the first element of the array it returns is used; otherwise
        // the raw value is written as lowercase hex with no padding, so 0x1F gives "0x1f".
        val code = value?.let {
            StatusCodes.lookup(value.value)
                .map { it[0] }
                .orElse("0x${value.value.toString(16)}")
        }
        return code?.let { JsonPrimitive(it) } ?: JsonNull.INSTANCE
    }
}
