/*
 * Performs a batch of OPC UA writes. The WriteValues are grouped by attribute id, and each group
 * goes to the suspend function that WriteMapperSelector picks, so Value writes and other attribute
 * writes take separate address-space paths. The collated status codes are then returned.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending

import kotlinx.coroutines.CoroutineScope

import org.eclipse.milo.opcua.sdk.server.AddressSpace.WriteContext
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class GroupedWrite(private val writeValues: List<WriteValue>, private val context: WriteContext, private val addressSpace: FinsDeviceAddressSpace) : suspend (CoroutineScope) -> List<StatusCode> {
    override suspend fun invoke(scope: CoroutineScope): List<StatusCode> {
        val values = writeValues.groupMapCollateSuspending(WriteValueAttributeId, WriteMapperSelector(addressSpace, context))

        // Only reached if grouping and every mapper return normally; an exception propagates instead.
        return values
    }
}
