/*
 * Builds, for a given node class, a suspend function that reads a group of ReadValueId and
 * NodeDescription pairs and returns one DataValue per pair. The namespace, session and timestamps
 * given at construction are shared by every function it returns. Object nodes get each attribute
 * derived from their description, Variable nodes are handed to the namespace's tag-read path as
 * one group, and any other class yields Bad_NodeIdUnknown for every entry.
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

/**
* Returns a function which will read a group of nodes in the appropriate way for the given NodeClass.
*/
internal class NodeClassGroupReaderFactory(
    private val namespace: ExposedTagsNamespace,
    private val session: Session?,
    private val timestamps: TimestampsToReturn
) : (NodeClass?) -> suspend (List<Pair<ReadValueId, NodeDescription?>>) -> List<DataValue> {

    /**
     * The node class is only captured here; the when is checked each time the returned function
     * runs, and a null class falls through to the else branch.
     */
    override fun invoke(
        nodeClass: NodeClass?
    ): suspend (List<Pair<ReadValueId, NodeDescription?>>) -> List<DataValue> =
        { group ->
            when (nodeClass) {
                // orElseThrow throws if the raw attribute id is not a known AttributeId, and the
                // non-null assertion makes a missing description throw for Object entries.
                NodeClass.Object -> group.map { (readValueId, nodeDescription) ->
                    namespace.deriveObjectAttribute(readValueId.nodeId, AttributeId.from(readValueId.attributeId).orElseThrow(), nodeDescription!!, timestamps)
                }
                // The whole group goes to the namespace in one call, with a session that may be
                // null.
                NodeClass.Variable -> namespace.readTagsStage3(session, timestamps, group)
                else -> {
                    // The result has exactly one entry per request, so positions still line up;
                    // for example, a group of 3 gives 3 Bad_NodeIdUnknown values.
                    List(group.size) {
                        // no other node class is served by this namespace
                        DataValue(StatusCodes.Bad_NodeIdUnknown)
                    }
                }
            }
        }
}
