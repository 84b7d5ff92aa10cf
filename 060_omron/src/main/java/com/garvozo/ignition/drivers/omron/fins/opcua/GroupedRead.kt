package com.garvozo.ignition.drivers.omron.fins.opcua

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

/**
 * Reads the attribute identified by each [ReadValueId] and returns the results in request order.
 */
internal class GroupedRead(
    private val readValueIds: List<ReadValueId>,
    private val context: AddressSpace.ReadContext,
    private val addressSpace: FinsDeviceAddressSpace,
    private val maxAge: Double,
    private val timestamps: TimestampsToReturn,
) : suspend (CoroutineScope) -> List<DataValue> {

    /**
     * Each ReadValueId is grouped by attributeId, each group is read as one batch, and the results
     * are collated back into the original request order.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DataValue> {
        // group by the attribute and map to the result of each
        val values = readValueIds.groupMapCollateSuspending(
            ReadValueAttributeId,
        ) { attributeId ->
            with(addressSpace) { attributeId.readMapper(context, maxAge, timestamps) }
        }
        // Returned only after all groups finish; an exception in any group propagates instead.
        return values
    }
}
