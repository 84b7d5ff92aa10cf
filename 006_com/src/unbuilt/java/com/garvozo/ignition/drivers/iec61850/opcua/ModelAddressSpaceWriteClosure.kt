/*
 * Sorts each incoming WriteValue by the kind of node it targets and runs each kind of write as a
 * group. Values whose node is a DataAttributeVariableNode go to writeDeviceDataAttributes; all
 * others go to writeLocalAttributes along with the write context. Groups are formed by
 * WriteTargetGroupKey, and their results come back through groupMapCollateSuspending into a single
 * success call on the context.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import com.garvozo.ignition.drivers.iec61850.DataAttributeVariableNode
import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

/**
 * Process written data items. Separate local writes from device writes, which are done in batches.
 *
 * This function operates on [ModelAddressSpace.WriteTarget], which is a partitioning of the original
 * list of [WriteValue]s.
 */
internal class ModelAddressSpaceWriteClosure(
    private val writeValues: List<WriteValue>,
    private val context: AttributeServices.WriteContext,
    private val modelAddressSpace: ModelAddressSpace,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Each WriteValue maps to exactly one WriteTarget, so there is one target per input value.
        val results = writeValues.map { writeValue ->
            val node = modelAddressSpace.nodeManager.get(writeValue.nodeId)

            // Any other lookup result, whatever nodeManager.get returned, is treated as a local
            // attribute write.
            if (node is DataAttributeVariableNode) {
                ModelAddressSpace.WriteTarget.DeviceDataAttributeValue(writeValue, node)
            } else {
                ModelAddressSpace.WriteTarget.LocalAttribute(writeValue, node)
            }
        }.groupMapCollateSuspending(WriteTargetGroupKey) {
            { writeTargets ->
                when (val writeTarget = writeTargets.first()) {
                    is ModelAddressSpace.WriteTarget.LocalAttribute -> {
                        // Process local writes
                        @Suppress("UNCHECKED_CAST")
                        val localWrites = writeTargets as List<ModelAddressSpace.WriteTarget.LocalAttribute>

                        modelAddressSpace.writeLocalAttributes(context, localWrites)
                    }
                    is ModelAddressSpace.WriteTarget.DeviceDataAttributeValue -> {
                        // Process device writes together in batches
                        @Suppress("UNCHECKED_CAST")
                        val deviceWrites = writeTargets as List<ModelAddressSpace.WriteTarget.DeviceDataAttributeValue>

                        modelAddressSpace.writeDeviceDataAttributes(deviceWrites)
                    }
                }
            }
        }

        // Results from all groups are reported together, so the request completes only after every
        // group has returned.
        context.success(results)
    }
}
