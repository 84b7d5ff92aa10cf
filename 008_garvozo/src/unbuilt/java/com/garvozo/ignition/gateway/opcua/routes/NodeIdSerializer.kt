/*
 * Converts Milo NodeId values for Gson-style serialization. A non-null id becomes a string
 * primitive holding its parseable text form, and a null id becomes JSON null instead of being
 * omitted.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import java.lang.reflect.Type

class NodeIdSerializer : JsonSerializer<NodeId> {

    override fun serialize(value: NodeId?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        return value?.let { JsonPrimitive(it.toParseableString()) } ?: JsonNull.INSTANCE
    }
}
