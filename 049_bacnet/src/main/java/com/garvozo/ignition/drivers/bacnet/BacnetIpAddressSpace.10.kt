package com.garvozo.ignition.drivers.bacnet

import com.google.common.collect.ConcurrentHashMultiset
import com.google.common.collect.ListMultimap
import com.garvozo.ignition.drivers.bacnet.settings.BacnetIpRemoteDeviceSettings
import com.garvozo.ignition.gateway.opcua.util.FixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import com.serotonin.bacnet4j.event.DeviceEventAdapter
import com.serotonin.bacnet4j.service.confirmed.SubscribeCOVRequest
import com.serotonin.bacnet4j.type.constructed.PropertyValue
import com.serotonin.bacnet4j.type.constructed.SequenceOf
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.withContext
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpaceFragmentWithLifecycle
import org.eclipse.milo.opcua.sdk.server.nodes.UaVariableNode
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel
import java.util.concurrent.ConcurrentMap

@Suppress(
    "BlockingMethodInNonBlockingContext"
)
class BacnetIpAddressSpace : ManagedAddressSpaceFragmentWithLifecycle {
    internal val bacnetSettings: BacnetIpRemoteDeviceSettings
    
    internal val logger: FixedContextLogger
    
    internal val coroutineScope: CoroutineScope
    
    internal val pollingModel: SubscriptionModel
    
    fun interface CovListener {
        fun onValuesReceived(values: List<PropertyValue>)
    }
    
    @Suppress(
        "EXPERIMENTAL_ANNOTATION_NON_KOTLIN",
        "EXPERIMENTAL_API_USAGE",
        "EXPERIMENTAL_OVERRIDE"
    )
    inner class CovModel : DeviceEventAdapter {
        internal val logger: FixedContextLogger
        
        internal val spId: UnsignedInteger
        
        internal val covListeners: ListMultimap<CovKey, CovListener>
        
        private var heartbeatJob: Job? = null
        
        internal val renewalJobs: ConcurrentMap<ObjectIdentifier, Job>
        
        internal val subscribedIds: ConcurrentHashMultiset<ObjectIdentifier>
        
        internal val sampledDataItems: ConcurrentMap<DataItem, SampledDataItem>
        
        internal val messageChannel: SendChannel<Message>
        
        override fun covNotificationReceived(
            subscriberProcessIdentifier: UnsignedInteger,
            initiatingDeviceIdentifier: ObjectIdentifier,
            monitoredObjectIdentifier: ObjectIdentifier,
            timeRemaining: UnsignedInteger,
            listOfValues: SequenceOf<PropertyValue>
        ) {
            logger.tracex(
                BacnetIpAddressSpaceCovModelCovNotificationReceivedClosure(
                    subscriberProcessIdentifier,
                    initiatingDeviceIdentifier,
                    monitoredObjectIdentifier,
                    timeRemaining,
                    listOfValues
                )
            )
            
            // Notifications for another subscriber process id are ignored, since they belong to
            // other subscriptions on the same local device.
            if (spId == subscriberProcessIdentifier) {
                val valuesByPropertyId =
                    listOfValues.values.groupBy(PropertyValue::getPropertyIdentifier)
                
                // The work is queued on the message channel instead of run here, so it is handled
                // in order with subscribe and shutdown messages; offer drops the notification if
                // the channel is full or closed.
                messageChannel.offer(
                    Message.Execute(
                        BacnetIpAddressSpaceCovModelCovNotificationReceivedClosure2(
                            valuesByPropertyId,
                            monitoredObjectIdentifier,
                            this
                        )
                    )
                )
            }
        }
        
        internal suspend fun onMessageReceived(message: Message) {
            when (message) {
                is Message.Execute -> message.function()
                is Message.Shutdown -> {
                    // Every current item is unsubscribed before the channel is closed, and only
                    // then is the caller's callback signalled that shutdown is finished.
                    removeCovSubscriptions(sampledDataItems.keys.toList())
                    messageChannel.close()
                    message.callback.send(Unit)
                }
            }
        }
        
        internal suspend fun addCovSubscriptions(items: List<DataItem>) {
            val failedSubscriptionItems = mutableListOf<DataItem>()
            
            // Items that already have a sampled item are skipped, so calling this twice with the
            // same item does not subscribe it twice.
            items.filterNot(sampledDataItems::containsKey)
                .forEach { item ->
                    val nodeId = item.readValueId.nodeId
                    val node = nodeManager[nodeId] as UaVariableNode
                    // Nodes handed to this model are expected to carry both the key and the
                    // listener attributes; a node without them throws here, outside the try, and
                    // stops the whole batch.
                    val covKey = node[KEY_COV_KEY]!!
                    val covListener = node[KEY_COV_LISTENER]!!
                    
                    val objectId = covKey.objectId
                    
                    try {
                        // The listener is registered before the subscribe request goes out, so a
                        // notification arriving right after the request is accepted already has a
                        // listener to reach.
                        covListeners.put(covKey, covListener)
                        
                        val subscribeRequest = SubscribeCOVRequest(
                            spId,
                            objectId,
                            com.serotonin.bacnet4j.type.primitive.Boolean.valueOf(bacnetSettings.confirmedNotificationsEnabled),
                            UnsignedInteger(bacnetSettings.covSubscriptionLifetime)
                        )
                        
                        val bacnetClient = client.get()
                        val future = bacnetClient.localDevice.send(bacnetClient.remoteDevice, subscribeRequest)
                        
                        // Suspends until the remote device answers the subscribe request; a
                        // rejected or timed-out request throws and takes the catch path for this
                        // item.
                        withContext(Dispatchers.IO, BacnetIpAddressSpaceCovModelClosure(future))
                        
                        // Only the first subscription to an object schedules its renewal
                        val alreadySubscribed = subscribedIds.add(objectId, 1) != 0
                        // Renewal is scheduled only for the first live subscription to an object,
                        // and only when the configured lifetime is positive; a lifetime of zero
                        // never gets a renewal job.
                        if (!alreadySubscribed && bacnetSettings.covSubscriptionLifetime > 0L) {
                            renewalJobs[objectId] = coroutineScope.launchRenewalJob(objectId, false)
                        }
                        
                        val sampledDataItem = newSampledDataItem(item, node)
                        sampledDataItem.startup()
                        sampledDataItems[item] = sampledDataItem
                    } catch (t: Throwable) {
                        logger.warn(t, BacnetIpAddressSpaceCovModelAddCovSubscriptionsClosure3x2(objectId))
                        
                        // The listener was registered before the request was sent, so it must be
                        // removed again here or a failed item would still receive notifications.
                        covListeners.remove(covKey, covListener)
                        // A failure resets the object's count to zero outright rather than
                        // decrementing it, so items that already share this object also stop
                        // counting toward it.
                        subscribedIds.setCount(objectId, 0)
                        
                        failedSubscriptionItems.add(item)
                    }
                }
            
            // Items whose subscription failed are handed to the polling model, so they still get
            // values.
            if (failedSubscriptionItems.isNotEmpty()) {
                // Fall back to polling for these 'failed' items
                pollingModel.onDataItemsCreated(failedSubscriptionItems)
            }
            
            // The heartbeat is started once, on the first batch that leaves at least one sampled
            // item; later calls see the job already set.
            if (heartbeatJob == null && sampledDataItems.isNotEmpty()) {
                heartbeatJob = coroutineScope.launchHeartbeatJob()
            }
        }
    }
}
