/*
 * Serializes an OPC UA NodeId as a JSON string in its parseable text form, and a null NodeId as
 * JSON null.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer
import java.lang.reflect.Type
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

class NodeIdSerializer : JsonSerializer<NodeId> {

    override fun serialize(value: NodeId?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // Because the parameter is nullable, a null value is written as JsonNull rather than being
        // dereferenced.
        return when(value){
            null -> JsonNull.INSTANCE
            else -> JsonPrimitive(value.toParseableString())
        }
    }
}
