/*
 * Handles an OPC UA write request by sending Value writes to DNP3 analog and binary output nodes.
 * Each WriteValue is first turned into a target. Targets are then grouped by kind, and each group
 * is written with one device call. The per-group status lists are collated into the single list
 * given to context.success. A successful group write may be followed by a read-back when the
 * device settings ask for it.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal suspend fun EventAddressSpace.writeValues(
    writeValues: List<WriteValue>,
    context: AttributeServices.WriteContext,
) {
    // Only a Value write with a non-null value to an analog or binary output node becomes a real
    // target. Any other attribute or node is BadNotWritable.
    val writeTargets = writeValues.map { wv ->
        if (wv.attributeId == AttributeId.Value.uid() && wv.value.value.isNotNull) {
            when (val n = nodeManager[wv.nodeId]) {
                is AnalogOutputNode -> WriteTarget.AnalogOutput(wv, n)
                is BinaryOutputNode -> WriteTarget.BinaryOutput(wv, n)
                else -> WriteTarget.BadNotWritable
            }
        } else {
            WriteTarget.BadNotWritable
        }
    }

    // Grouping uses the runtime class, so all analog targets share one batch and all binary
    // targets another. Each branch must return one status per item in its group.
    val results = writeTargets.groupMapCollateSuspending({ it.javaClass }) { writeTargetClass ->
        { items ->
            when (writeTargetClass) {
                WriteTarget.AnalogOutput::class.java -> {
                    // The cast matches because the group key is exactly this class.
                    val writes = (items as List<WriteTarget.AnalogOutput>)
                        .map { AnalogOutputWrite(it.node.variationIndex, it.writeValue) }

                    val result = device.writeAnalogOutputs(writes)
                    // The read-back runs only after a successful write and only when the setting
                    // enables it. Its result is not used.
                    if (result.isSuccess && device.settings.analogOutputReadAfterOperate) {
                        readAnalogAfterOperate(writes)
                    }

                    // If the write fails, every item in the batch gets BAD, so the status count
                    // still equals the group size.
                    result.getOrElse {
                        logger.warn("write failed: ${it.message}", it)
                        List(writes.size) { StatusCode.BAD }
                    }
                }

                WriteTarget.BinaryOutput::class.java -> {
                    val writes = (items as List<WriteTarget.BinaryOutput>)
                        .map { BinaryOutputWrite(it.node.variationIndex.index, it.writeValue, null) }

                    val result = device.writeBinaryOutputs(writes)
                    if (result.isSuccess && device.settings.binaryOutputReadAfterOperate) {
                        readBinaryAfterOperate(writes)
                    }

                    result.getOrElse {
                        logger.warn("write failed: ${it.message}", it)
                        List(writes.size) { StatusCode.BAD }
                    }
                }

                else -> List(items.size) { StatusCode(StatusCodes.Bad_NotWritable) }
            }
        }
    }

    context.success(results)
}
