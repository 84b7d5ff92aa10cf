/*
 * Serves a list of OPC UA reads for the single attribute id it was built with, forwarding context,
 * maxAge and timestamps unchanged to a device read routine.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal class ReadMapper(
    private val attributeId: AttributeId?,
    private val device: FinsDeviceAddressSpace,
    private val context: AttributeServices.ReadContext,
    private val maxAge: Double,
    private val timestamps: TimestampsToReturn
) : suspend (List<ReadValueId>) -> List<DataValue> {
    override suspend fun invoke(readValueIds: List<ReadValueId>): List<DataValue> {
        // Only the Value attribute takes the value path; any other id, and null, is read by
        // readNonValues.
        return if (attributeId == AttributeId.Value) {
            device.readValues(context, maxAge, timestamps, readValueIds)
        } else {
            device.readNonValues(context, maxAge, timestamps, readValueIds)
        }
    }
}
