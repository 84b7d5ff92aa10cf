/*
 * Connects the server's data-item callbacks to one sampler per item. Each created DataItem gets a
 * SampledNode running on a shared coroutine scope, and the sampler looks up its node through
 * nodeManager when needed. The map keeps these samplers so that later modify, delete and
 * monitoring-mode calls reach the same one. On shutdown, each sampler is stopped and its item's
 * quality is set to a fixed status code. The supervisor job is then cancelled and awaited.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.google.common.collect.Maps
import com.garvozo.ignition.gateway.opcua.drivers.SampledDataItem
import com.garvozo.ignition.gateway.opcua.drivers.SampledNode
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

/**
 * A ManagedAddressSpaceFragmentWithLifecycle that collects data items and manages appropriate sampling.
 */
@JvmSuppressWildcards
abstract class SampledAddressSpaceFragment(server: OpcUaServer, composite: AddressSpaceComposite) :
    ManagedAddressSpaceFragmentWithLifecycle(server, composite) {

    /**
     * Cancelling it stops every sampler.
     */
    private val supervisor = SupervisorJob()
    /**
     * Because the parent is a SupervisorJob, a failing sampler coroutine does not cancel its
     * siblings.
     */
    private val coroutineScope = CoroutineScope(supervisor + OpcUa.SHARED_DISPATCHER)
    /**
     * A ConcurrentMap can be iterated during shutdown while callbacks add or remove entries,
     * without throwing ConcurrentModificationException.
     */
    private val sampledDataItems: ConcurrentMap<DataItem, SampledDataItem> = Maps.newConcurrentMap()

    init {
        lifecycleManager.addShutdownTask {
            // Entries are not removed here, so the map still holds every sampler after shutdown.
            sampledDataItems.forEach { (di, sdi) ->
                sdi.shutdown()
                di.setQuality(StatusCode(1083179008L))
            }
            // Blocks the shutdown task's thread until all child coroutines have finished
            // cancelling.
            runBlocking {
                supervisor.cancelAndJoin()
            }
        }
    }

    override fun onDataItemsCreated(dataItems: List<DataItem>) {
        dataItems.forEach {
            val nodeId = it.readValueId.nodeId

            // The nodeId is captured first, and the lambda resolves the node only when the sampler
            // calls it. Inside also, it refers to the new SampledNode, which is started before it
            // is stored.
            val node = SampledNode(it, coroutineScope) { nodeManager.get(nodeId) }.also { it.startup() }

            sampledDataItems[it] = node
        }
    }

    override fun onDataItemsModified(dataItems: List<DataItem>) {
        // Items without a registered sampler are skipped.
        dataItems.forEach { sampledDataItems[it]?.itemModified() }
    }

    override fun onDataItemsDeleted(dataItems: List<DataItem>) {
        // Removing before shutting down makes a delete for an unknown item a no-op.
        dataItems.forEach { sampledDataItems.remove(it)?.shutdown() }
    }

    override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
        monitoredItems.forEach { sampledDataItems[it]?.monitoringModeChanged() }
    }
}
