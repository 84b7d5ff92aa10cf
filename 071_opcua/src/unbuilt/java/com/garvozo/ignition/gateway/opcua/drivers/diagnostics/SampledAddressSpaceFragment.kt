/*
 * Drives value sampling for a Milo address space fragment's data items. On creation, each item
 * gets a SampledNode that reads its target node on a shared coroutine scope, stored in a
 * concurrent map keyed by the DataItem. The modify, delete and monitoring-mode callbacks look
 * items up in that map to forward rate, shutdown and sampling-enabled changes. A shutdown task
 * stops every sampler and sets each item's quality.
 */
package com.garvozo.ignition.gateway.opcua.drivers.diagnostics

import com.google.common.collect.Maps
import com.garvozo.ignition.gateway.opcua.drivers.SampledNode
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem

import java.util.concurrent.ConcurrentMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

abstract class SampledAddressSpaceFragment(
    server: OpcUaServer,
    composite: AddressSpaceComposite
) : ManagedAddressSpaceFragmentWithLifecycle(server, composite) {
    /**
     * Parent job of every sampler's coroutines; as a SupervisorJob, a failure in one sampler does
     * not cancel the others.
     */
    internal val supervisor = SupervisorJob()

    private val coroutineScope = CoroutineScope(supervisor + OpcUa.DISPATCHER)

    private val sampledDataItems: ConcurrentMap<DataItem, SampledDataItem> =
        Maps.newConcurrentMap<DataItem, SampledDataItem>()

    init {
        lifecycleManager.addShutdownTask {
            // Each sampler is stopped first, then its item gets a fixed status code as its
            // quality.
            sampledDataItems.entries.forEach { (di, sdi) ->
                sdi.shutdown()
                di.quality = StatusCode(1083179008L)
            }
            // runBlocking makes the shutdown task wait for the passed block before returning.
            runBlocking(block = SampledAddressSpaceFragmentClosure1x2(this@SampledAddressSpaceFragment))
        }
    }

    override fun onDataItemsCreated(dataItems: List<DataItem>) {
        dataItems.forEach { di ->
            val nodeId = di.readValueId.nodeId
            // The node is looked up by id on every sample rather than captured once.
            val sdi = SampledNode(di, coroutineScope) {
                nodeManager.get(nodeId)
            }
            // The sampler is started before it goes into the map, so a modify or delete for the
            // same item finds nothing until startup returns.
            sdi.startup()
            sampledDataItems[di] = sdi
        }
    }

    override fun onDataItemsModified(dataItems: List<DataItem>) {
        dataItems.forEach { di ->
            sampledDataItems[di]?.modifyRate(di.samplingInterval)
        }
    }

    /**
     * remove returns null for an unknown item, so deleting it twice does nothing.
     */
    override fun onDataItemsDeleted(dataItems: List<DataItem>) {
        dataItems.forEach { di ->
            sampledDataItems.remove(di)?.shutdown()
        }
    }

    override fun onMonitoringModeChanged(monitoredItems: List<MonitoredItem>) {
        monitoredItems.forEach { mi ->
            sampledDataItems[mi]?.let {
                it.setSamplingEnabled(mi.isSamplingEnabled)
            }
        }
    }

}
