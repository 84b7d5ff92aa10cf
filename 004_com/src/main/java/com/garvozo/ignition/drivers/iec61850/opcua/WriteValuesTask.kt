/*
 * Resolves a batch of OPC UA write requests into write targets and writes them in groups. A
 * WriteValue becomes a device data attribute write when its node is a DataAttributeVariableNode,
 * and a local attribute write otherwise. The targets are grouped by concrete class, and each group
 * is passed as a whole to the matching write method on the model address space.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import com.garvozo.ignition.drivers.iec61850.DataAttributeVariableNode
import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class WriteValuesTask(
    private val writeValues: List<WriteValue>,
    private val space: ModelAddressSpace,
    private val context: AddressSpace.WriteContext,
) : suspend (CoroutineScope) -> List<StatusCode> {

    /**
     * The unchecked casts hold because grouping by javaClass makes every element in a group the
     * same type as the first, so checking targets.first() settles the cast for the whole group.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope): List<StatusCode> {
        val writeTargets = writeValues.map { writeValue ->
            val uaNode = space.nodeManager[writeValue.nodeId]

            if (uaNode is DataAttributeVariableNode) {
                ModelAddressSpace.WriteTarget.DeviceDataAttributeValue(writeValue, uaNode)
            } else {
                ModelAddressSpace.WriteTarget.LocalAttribute(writeValue, uaNode)
            }
        }

        // Group targets by their concrete class; every group holds targets of a single kind.
        return writeTargets.groupMapCollateSuspending(
            { target -> target.javaClass },
            {
                { targets ->
                    when (targets.first()) {
                        is ModelAddressSpace.WriteTarget.LocalAttribute -> {
                            space.writeLocalAttributes(context, targets as List<ModelAddressSpace.WriteTarget.LocalAttribute>)
                        }

                        is ModelAddressSpace.WriteTarget.DeviceDataAttributeValue -> {
                            space.writeDeviceDataAttributes(targets as List<ModelAddressSpace.WriteTarget.DeviceDataAttributeValue>)
                        }
                    }
                }
            },
        )
    }
}
