package com.garvozo.ignition.drivers.bacnet

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.AddressSpace.ReadContext
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

/**
 * Splits a batched read so Value attributes and all other attributes take separate paths; maxAge
 * and timestamps reach both unchanged.
 */
internal class ReadByAttributeTask(
    private val readValueIds: List<ReadValueId>,
    private val context: ReadContext,
    private val addressSpace: BacnetIpAddressSpace,
    private val maxAge: Double,
    private val timestamps: TimestampsToReturn
) : suspend (CoroutineScope) -> List<DataValue> {
    override suspend fun invoke(scope: CoroutineScope): List<DataValue> {
        // Ids are grouped by attribute id and each group is read in one call, then collated back
        // into the order of readValueIds, so one value is returned per request in request order.
        val values = readValueIds.groupMapCollateSuspending({ it.attributeId }) { key ->
            { idsForKey: List<ReadValueId> ->
                if (key == AttributeId.Value.uid()) {
                    // Only the Value attribute id goes here; every other id, including unknown
                    // ones, goes to readNonValues.
                    addressSpace.readValues(context, maxAge, timestamps, idsForKey)
                } else {
                    addressSpace.readNonValues(context, maxAge, timestamps, idsForKey)
                }
            }
        }
        return values
    }
}
