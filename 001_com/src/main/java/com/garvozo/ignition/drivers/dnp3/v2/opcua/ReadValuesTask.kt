/*
 * Answers a batch of OPC UA reads as a suspending task, splitting the ReadValueIds into groups and
 * letting the address space produce each group's DataValues.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending

import kotlinx.coroutines.CoroutineScope

import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

// Groups the reads by attribute id; Value attributes are read from the DNP3 device, all others locally.
internal class ReadValuesTask(
    private val readValueIds: List<ReadValueId>,
    private val space: DynamicAddressSpace,
) : suspend (CoroutineScope) -> List<DataValue> {
    /**
     * Each ReadValueId is keyed by its attributeId. For each distinct key, the outer lambda
     * returns the handler that receives that key's ReadValueIds.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DataValue> = readValueIds
        .groupMapCollateSuspending({ rvi -> rvi.attributeId }) { k ->
            { valuesForKey ->
                if (k == AttributeId.Value.uid()) {
                    // For example, two Value reads and one DisplayName read give one call here
                    // with two ids.
                    space.readDnp3ValueAttribute(valuesForKey)
                } else {
                    // Each distinct non-Value attribute id forms its own group, so this can run
                    // once per such id.
                    space.readDnp3NonValueAttribute(valuesForKey)
                }
            }
        }
}
