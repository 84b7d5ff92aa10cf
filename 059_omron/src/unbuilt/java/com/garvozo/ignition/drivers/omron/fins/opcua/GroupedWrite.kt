/*
 * Runs a batch of OPC UA writes as a suspending job that completes the write context with the
 * resulting status codes. Values whose attribute id is unknown get a null key, which
 * WriteMapperFunction also accepts.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending

import kotlinx.coroutines.CoroutineScope

import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class GroupedWrite(
    private val writeValues: List<WriteValue>,
    private val context: AttributeServices.WriteContext,
    private val device: FinsDeviceAddressSpace
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Writes are grouped by attribute id, mapped per group, then collated back into request order.
        val mySuccess =
            writeValues.groupMapCollateSuspending(
                WriteValueAttributeId,
                WriteMapperFunction(device, context)
            )
        context.success(mySuccess)
    }
}
