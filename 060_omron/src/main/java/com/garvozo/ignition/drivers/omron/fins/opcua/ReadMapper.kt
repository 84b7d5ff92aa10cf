/*
 * Routes one attribute group of read requests to the address space. Value reads go to readValues,
 * and every other attribute, including a null attributeId, goes to readNonValues. The caller's
 * context, maxAge and timestamps are passed through unchanged.
 */
package com.garvozo.ignition.drivers.omron.fins.opcua

import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal class ReadMapper(
    private val attributeId: AttributeId?,
    private val addressSpace: FinsDeviceAddressSpace,
    private val context: AddressSpace.ReadContext,
    private val maxAge: Double,
    private val timestamps: TimestampsToReturn,
) : suspend (List<ReadValueId>) -> List<DataValue> {

    /**
     * The whole list goes to a single call, so the order and size of the results are set by the
     * address space method, not by this mapper.
     */
    override suspend fun invoke(readValueIds: List<ReadValueId>): List<DataValue> = when (attributeId) {

        // if it's just VALUE, send it onwards.
        AttributeId.Value -> {
            addressSpace.readValues(
                context,
                maxAge,
                timestamps,
                readValueIds,
            )
        }
        else -> {
            addressSpace.readNonValues(
                context,
                maxAge,
                timestamps,
                readValueIds,
            )
        }
    }
}
