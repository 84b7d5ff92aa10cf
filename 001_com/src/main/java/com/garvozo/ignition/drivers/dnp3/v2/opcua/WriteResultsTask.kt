/*
 * Classifies each OPC UA WriteValue as an analog output, binary output or not-writable target. It
 * then hands the targets to groupMapCollateSuspending with a TargetClassSelector and a
 * WriteHandlerFactory bound to the same address space, and that call's output is the task's status
 * list.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class WriteResultsTask(private val writeValues: List<WriteValue>, private val space: EventAddressSpace) : suspend (CoroutineScope) -> List<StatusCode> {

    override suspend operator fun invoke(scope: CoroutineScope): List<StatusCode> {
        val writeTargets = writeValues.map { wv ->
            if (wv.attributeId == AttributeId.Value.uid() && wv.value.value.isNotNull) {
                // A node that is missing or is neither output type falls to BadNotWritable.
                when (val n = space.nodeManager.get(wv.nodeId)) {
                    is EventAddressSpace.AnalogOutputNode -> EventAddressSpace.WriteTarget.AnalogOutput(wv, n)
                    is EventAddressSpace.BinaryOutputNode -> EventAddressSpace.WriteTarget.BinaryOutput(wv, n)
                    else -> EventAddressSpace.WriteTarget.BadNotWritable
                }
            } else {
                EventAddressSpace.WriteTarget.BadNotWritable
            }
        }
        return writeTargets.groupMapCollateSuspending(
            TargetClassSelector()::invoke,
            WriteHandlerFactory(space)::invoke
        )
    }
}
