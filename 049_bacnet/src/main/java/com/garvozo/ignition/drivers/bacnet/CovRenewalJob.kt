/*
 * Keeps one BACnet COV subscription alive by sending a subscribe request in a loop. Unless it is
 * started immediately, it first waits one renewal delay. It then subscribes, waits for the
 * acknowledgement on the IO dispatcher and waits again. Cancellation ends the loop with only a
 * debug log. Any other failure is logged, and a removal block is queued on the owner's message
 * channel to drop the object's listeners, renewal job and sampled data items.
 */
package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService
import com.serotonin.bacnet4j.service.confirmed.SubscribeCOVRequest
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Renewal job for a single object id
 */
internal class CovRenewalJob(
    private val owner: BacnetIpAddressSpace.CovModel,
    private val immediate: Boolean,
    private val renewalDelayMillis: Long,
    private val objectId: ObjectIdentifier,
    private val space: BacnetIpAddressSpace
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            owner.logger.debug { "COV renewal job for $objectId every ${renewalDelayMillis}ms" }
            if (!immediate) {
                // When not immediate, the first request goes out only after one full delay, for
                // example 60000 ms after start for a 60000 ms delay.
                delay(renewalDelayMillis)
            }
            while (true) {
                val request = SubscribeCOVRequest(
                    owner.spId,
                    objectId,
                    com.serotonin.bacnet4j.type.primitive.Boolean.valueOf(
                        space.bacnetConfig.advanced.confirmedNotificationsEnabled
                    ),
                    UnsignedInteger(space.bacnetConfig.cov.subscriptionLifetime)
                )
                val client = space.client.get()
                val future = client.localDevice.send(client.remoteDevice, request)
                // The future's get blocks its thread, so it runs on Dispatchers.IO; any exception
                // it throws ends the loop through the Throwable handler below.
                withContext(Dispatchers.IO) { future.get<AcknowledgementService>() }
                delay(renewalDelayMillis)
            }
        } catch (e: CancellationException) {
            // the job was cancelled, only log it
            owner.logger.debug(RenewalJobCancelledMessage(objectId))
        } catch (t: Throwable) {
            owner.logger.warn(t, RenewalFailedMessage(objectId))
            // This send may suspend until the channel accepts the message.
            owner.messageChannel.send(
                BacnetIpAddressSpace.Message.Execute(
                    CovModelRemoveSubscription(
                        owner,
                        objectId,
                        space
                    )
                )
            )
        }
    }
}
