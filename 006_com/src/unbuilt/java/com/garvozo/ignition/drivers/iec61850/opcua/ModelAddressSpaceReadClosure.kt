/*
 * Answers one OPC UA read request. Each ReadValueId becomes either a device data-attribute value
 * read or a local attribute read. groupMapCollateSuspending splits the targets by runtime class
 * and runs the matching space reader on each batch. The collated results then go to the read
 * context in a single success call.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import com.weldarex.iec61850.DataAttribute
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal class ModelAddressSpaceReadClosure(
    private val readValueIds: List<ReadValueId>,
    private val context: AttributeServices.ReadContext,
    private val space: ModelAddressSpace,
    private val maxAge: Double,
    private val timestamps: TimestampsToReturn
) : suspend (CoroutineScope) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        // Builds exactly one read target per ReadValueId, so the target count always equals the
        // request size.
        val values = readValueIds.map { readValueId ->

            val node = space.nodeManager[readValueId.nodeId]
            // The model object mapped to the UA node, if any; only a DataAttribute qualifies for a
            // device read.
            val modelNode = space.nodes[node]

            // Only Value attributes of device data attributes are read from the device
            if (node is UaVariableNode && modelNode is DataAttribute && readValueId.attributeId == AttributeId.Value.uid()) {
                // For example, a Value read on a variable node backed by a DataAttribute lands
                // here, while a DisplayName read on that same node goes to the local branch.
                ModelAddressSpace.ReadTarget.DeviceDataAttributeValue(readValueId, node, modelNode)
            } else {
                // Non-Value attributes, non-variable nodes and nodes with no DataAttribute behind
                // them all go to readLocalAttributes.
                ModelAddressSpace.ReadTarget.LocalAttribute(readValueId, node)
            }
        }
            .groupMapCollateSuspending({ it.javaClass }) { _ ->
                { readTargets ->
                    when (readTargets.first()) {
                        is ModelAddressSpace.ReadTarget.DeviceDataAttributeValue -> {
                            // All targets in a group share one class, so the first decides the
                            // reader and the unchecked cast holds; a group exists only if it has
                            // at least one target, so first() has an element.
                            space.readDeviceDataAttributes(
                                context,
                                maxAge,
                                timestamps,
                                readTargets as List<ModelAddressSpace.ReadTarget.DeviceDataAttributeValue>
                            )
                        }
                        is ModelAddressSpace.ReadTarget.LocalAttribute -> {
                            space.readLocalAttributes(
                                context,
                                maxAge,
                                timestamps,
                                readTargets as List<ModelAddressSpace.ReadTarget.LocalAttribute>
                            )
                        }
                    }
                }
            }

        // Reached only after every group has finished, so the client gets one reply for the whole
        // request.
        context.success(values)
    }
}
