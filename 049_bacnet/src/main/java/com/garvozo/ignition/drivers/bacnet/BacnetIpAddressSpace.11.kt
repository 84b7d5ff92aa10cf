package com.garvozo.ignition.drivers.bacnet

import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.ConcurrentHashMultiset
import com.google.common.collect.ListMultimap
import com.google.common.collect.Multimaps
import com.garvozo.ignition.drivers.bacnet.settings.BacnetIpRemoteDeviceSettings
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.util.FixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import com.serotonin.bacnet4j.event.DeviceEventAdapter
import com.serotonin.bacnet4j.service.confirmed.SubscribeCOVRequest
import com.serotonin.bacnet4j.type.constructed.PropertyValue
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceComposite
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode

class BacnetIpAddressSpace(
    server: OpcUaServer,
    composite: AddressSpaceComposite,
    internal val bacnetSettings: BacnetIpRemoteDeviceSettings,
    internal val logger: FixedContextLogger,
    internal val coroutineScope: CoroutineScope
) : ManagedAddressSpaceFragmentWithLifecycle(server, composite) {

    /**
     * Work is passed as messages so it runs one at a time in order; Shutdown carries a channel
     * that is signalled once shutdown is done.
     */
    private sealed class Message {
        data class Execute(val function: suspend () -> Unit) : Message()
        data class Shutdown(val callback: Channel<Unit> = Channel()) : Message()
    }

    object SpId {
        private val id = AtomicLong(0)

        /**
         * Ids start at 1 and are unique within the process; the counter is never reset.
         */
        fun next(): UnsignedInteger {
            return UnsignedInteger(id.incrementAndGet())
        }
    }

    //region Sampling

    data class CovKey(val objectId: ObjectIdentifier, val propertyId: PropertyIdentifier)

    interface CovListener {
        fun onValuesReceived(values: List<PropertyValue>)
    }

    inner class CovModel : DeviceEventAdapter() {
        internal val logger: FixedContextLogger = this@BacnetIpAddressSpace.logger

        /**
         * Each model takes its own subscriber process id, which marks its COV subscriptions and
         * the notifications sent for them.
         */
        internal val spId: UnsignedInteger = SpId.next()
        /**
         * Guarded by a lock because COV notifications arrive on the BACnet thread while items are
         * added and removed from coroutines.
         */
        internal val covListeners: ListMultimap<CovKey, CovListener> =
            Multimaps.synchronizedListMultimap(ArrayListMultimap.create())
        private var heartbeatJob: Job? = null
        internal val renewalJobs: ConcurrentMap<ObjectIdentifier, Job> = ConcurrentHashMap()
        /**
         * Counts how many data items share the subscription on each object, so one device
         * subscription serves many properties of that object.
         */
        internal val subscribedIds: ConcurrentHashMultiset<ObjectIdentifier> = ConcurrentHashMultiset.create()
        internal val sampledDataItems: ConcurrentMap<DataItem, SampledDataItem> = ConcurrentHashMap()

        internal suspend fun removeCovSubscriptions(items: List<DataItem>) {
            items.forEach { item ->
                val node = (nodeManager[item.readValueId.nodeId]) as UaVariableNode
                val covKey = node.get(KEY_COV_KEY)!!
                val covListener = node.get(KEY_COV_LISTENER)!!
                val objectId = covKey.objectId

                covListeners.remove(covKey, covListener)
                sampledDataItems.remove(item)?.shutdown()

                // only remove the subscription if we were the last item using it
                if (subscribedIds.remove(objectId, 1) == 1) {
                    logger.debug(BacnetIpAddressSpaceCovModelRemoveCovSubscriptionsClosure2x1(objectId))

                    try {
                        // The renewal job is cancelled and awaited before the cancel request goes
                        // out, so a renewal cannot re-create the subscription after it has been
                        // cancelled.
                        renewalJobs.remove(objectId)?.cancelAndJoin()

                        // A SubscribeCOV request with both the confirmed-notifications flag and
                        // the lifetime left null asks the device to cancel the subscription for
                        // this process id and object.
                        val request = SubscribeCOVRequest(spId, objectId, null, null)
                        val serviceFuture = client.get().let { it.localDevice.send(it.remoteDevice, request) }

                        withContext(Dispatchers.IO, BacnetIpAddressSpaceCovModelClosure2(serviceFuture))
                    } catch (e: Throwable) {
                        logger.warn(e, BacnetIpAddressSpaceCovModelRemoveCovSubscriptionsClosure2x2(objectId))
                    }
                }
            }

            // The heartbeat is stopped only once no sampled items remain, because it serves every
            // sampled item of this model.
            heartbeatJob?.let {
                if (sampledDataItems.isEmpty()) {
                    it.cancelAndJoin()
                }
            }
        }

        /**
         * Items with no sampled entry are skipped, so items served by COV keep their rate.
         */
        internal fun modifySamplingIntervals(items: List<DataItem>) {
            items.forEach { dataItem ->
                sampledDataItems[dataItem]?.modifyRate(dataItem.samplingInterval)
            }
        }

        private fun CoroutineScope.launchHeartbeatJob(): Job = launch(
            block = BacnetIpAddressSpaceCovModelLaunchHeartbeatJobClosure(this@BacnetIpAddressSpace, this@CovModel)
        )

        internal fun CoroutineScope.launchRenewalJob(objectId: ObjectIdentifier, immediate: Boolean): Job {
            // Renewal runs at 75% of the configured lifetime, which is in seconds; a lifetime of
            // 300 gives a delay of 225000 ms, leaving margin before the device lets the
            // subscription lapse.
            val delay = (bacnetSettings.covSubscriptionLifetime * 1000 * 0.75).toLong()

            return launch(
                block = BacnetIpAddressSpaceCovModelLaunchRenewalJobClosure(
                    this@CovModel, immediate, delay, objectId, this@BacnetIpAddressSpace
                )
            )
        }

        private fun newSampledDataItem(item: DataItem, node: UaVariableNode): SampledDataItem {
            val scope = coroutineScope
            val tickManager = OpcUaModule.tickManager

            return BacnetIpAddressSpaceCovModelNewSampledDataItemClosure(node, item, scope, tickManager)
        }
    }
}
