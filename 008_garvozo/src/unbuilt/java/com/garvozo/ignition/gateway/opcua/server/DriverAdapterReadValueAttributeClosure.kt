/*
 * Reads a batch of Value attributes by turning each node id into a deferred read item and passing
 * the whole batch to the driver in a single call.
 */
package com.garvozo.ignition.gateway.opcua.server

import kotlinx.coroutines.CoroutineScope

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId

internal class DriverAdapterReadValueAttributeClosure(
        private val adapter: DriverAdapter,
        private val readValueIds: List<ReadValueId>)
    : suspend (CoroutineScope) -> List<DataValue> {

    // Hands all items to the driver in one call, then awaits each result in order.
    override suspend fun invoke(scope: CoroutineScope): List<DataValue> {
        val items: List<DriverAdapter.DeferredReadItem> = readValueIds.map {
            val nodeId = it.nodeId
            // A node id that parseNda cannot resolve throws here, before the driver receives any
            // item of the batch.
            val address = parseNda(nodeId)!!
            DriverAdapter.DeferredReadItem(address)
        }
        adapter.driver.readItems(items)

        // Each result matches the readValueIds entry at the same index, because items keeps their
        // order.
        return items.map { it.deferred.await() }
    }
}
