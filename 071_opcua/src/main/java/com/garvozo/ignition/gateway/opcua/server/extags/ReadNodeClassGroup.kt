/*
 * Answers a group of read requests whose targets share one node class by dispatching on that
 * class. For object nodes, each requested attribute is derived from the node's description.
 * Variable nodes hand the whole group to readTagsStage3, and any other class yields an error for
 * each request.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.common.tags.browsing.NodeDescription

import kotlin.Pair

import org.eclipse.milo.opcua.sdk.server.Session
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal class ReadNodeClassGroup(
    private val nodeClass: NodeClass?,
    private val namespace: ExposedTagsNamespace,
    private val session: Session?,
    private val timestamps: TimestampsToReturn
) : suspend (List<Pair<ReadValueId, NodeDescription?>>) -> List<DataValue?> {
    override suspend fun invoke(
        group: List<Pair<ReadValueId, NodeDescription?>>
    ): List<DataValue?> {
        when (nodeClass) {
            NodeClass.Object -> {
                return group.map { (readValueId, nodeDescription) ->
                    val nodeId = readValueId.nodeId
                    // The numeric attribute id is mapped to an AttributeId, and orElseThrow throws
                    // if it matches none.
                    val id = AttributeId.from(readValueId.attributeId).orElseThrow()

                    namespace.deriveObjectAttribute(nodeId, id, nodeDescription!!, timestamps)
                }
            }
            NodeClass.Variable -> {
                return namespace.readTagsStage3(session, timestamps, group)
            }
            else -> {
                // A null class also lands here; a group of four then returns four
                // Bad_NodeIdUnknown values.
                return MutableList(group.size) {
                    DataValue(StatusCodes.Bad_NodeIdUnknown)
                }
            }
        }
    }
}
