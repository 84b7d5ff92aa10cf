/*
 * Gson serializer that writes an OPC UA NodeId as one string in its parseable form, such as
 * "ns=2;s=Foo", and a null NodeId as JSON null.
 */
package com.garvozo.ignition.gateway.opcua.routes

import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonNull
import com.garvozo.ignition.common.gson.JsonPrimitive
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.gson.JsonSerializer
import java.lang.reflect.Type
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

internal class NodeIdSerializer : JsonSerializer<NodeId?> {
    override fun serialize(value: NodeId?, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        if (value != null) {
            JsonPrimitive(value.toParseableString())
        } else JsonNull.INSTANCE
}
