/*
 * Runs one batch of read requests as a suspending task. Requests are split by whether they target
 * the Value attribute of a node held by this space's node manager. The value group goes to
 * readValueAttribute, and everything else goes to readOtherAttribute with the read context and
 * timestamp choice. groupMapCollateSuspending then merges the two result lists into one.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal class ReadValuesTask(
    private val readValueIds: List<ReadValueId>,
    private val space: LegacyDriverAdapter<*>.DriverAddressSpace,
    private val context: AddressSpace.ReadContext,
    private val timestamps: TimestampsToReturn
) : suspend (CoroutineScope) -> List<DataValue> {
    override suspend fun invoke(p1: CoroutineScope): List<DataValue> = groupMapCollateSuspending(readValueIds, 
        grouper = { rvi ->
            space.nodeManager.containsNode(rvi.nodeId) && AttributeId.Value.uid() == rvi.attributeId
        },

        mappers = { isValueAttribute: Boolean ->
            val reader: suspend (List<ReadValueId>) -> List<DataValue> = when {
                // A true key means a known node's Value attribute. False covers both nodes missing
                // from the node manager and any other attribute, e.g. a DisplayName read on a
                // known node.
                isValueAttribute -> {
                    { rviList: List<ReadValueId> -> space.readValueAttribute(rviList) }
                }
                else -> {
                    { rviList: List<ReadValueId> ->
                        space.readOtherAttribute(context, timestamps, rviList)
                    }
                }
            }
            reader
        },
    )
}
