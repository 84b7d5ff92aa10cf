package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending

import kotlinx.coroutines.CoroutineScope

import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

/**
 * Runs one read request, splitting items between node-manager nodes and tags and handing the
 * combined results back.
 */
internal class ReadRequestTask(
    private val readValueIds: List<ReadValueId>,
    private val context: AddressSpace.ReadContext,
    private val namespace: ExposedTagsNamespace,
    private val timestamps: TimestampsToReturn
) : suspend (CoroutineScope) -> List<DataValue> {
    /**
     * The debug lines are written for every item before any read starts, so a failing read still
     * leaves the whole request in the log. The grouping key is a Boolean, so a request splits into
     * at most two groups: node-manager nodes and tags.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DataValue> {
        // Results are collated back into request order, so index i of the success list answers
        // readValueIds[i].
        readValueIds.forEach {
            namespace.logger.debug("Reading ${it.nodeId} attribute=${it.attributeId}")
        }
        // Nodes held by the node manager are read directly; all others are read as tags.
        return groupMapCollateSuspending(
                readValueIds,
                { readValueId -> namespace.nodeManager.containsNode(readValueId.nodeId) },
                { managed ->
                    { group ->
                        if (managed) {
                            namespace.readNodes(context, timestamps, group)
                        } else {
                            // A read without a session passes null on to the tag read rather than
                            // failing here.
                            val session = context.getSession().orElse(null)
                            namespace.readTagsStage1(session, timestamps, group)
                        }
                    }
                }
            )
    }
}
