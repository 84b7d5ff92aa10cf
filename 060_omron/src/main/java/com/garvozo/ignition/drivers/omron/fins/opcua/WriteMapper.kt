/*
 * Sends one group of WriteValues that share an attribute id to the address space, as either Value
 * writes or non-Value writes.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import org.eclipse.milo.opcua.sdk.server.AddressSpace.WriteContext
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class WriteMapper(private val attributeId: AttributeId?, private val addressSpace: FinsDeviceAddressSpace, private val context: WriteContext) : suspend (List<WriteValue>) -> List<StatusCode> {
    override suspend fun invoke(writeValues: List<WriteValue>): List<StatusCode> {
        // Only AttributeId.Value goes to writeValues. Every other id, including null, falls to
        // else and is written through writeNonValues.
        return when (attributeId) {
            AttributeId.Value -> addressSpace.writeValues(context, writeValues)
            else -> addressSpace.writeNonValues(context, writeValues)
        }
    }
}
