package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.ServiceFuture
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyAck
import kotlinx.coroutines.CoroutineScope

/**
 * Waits on a BACnet4j [ServiceFuture] for the [ReadPropertyAck] answering a
 * [com.serotonin.bacnet4j.service.confirmed.ReadPropertyRequest].
 */
class ReadPropertyAckWaitTask(
    private val serviceFuture: ServiceFuture
) : suspend (CoroutineScope) -> ReadPropertyAck {
    /**
     * get() holds the calling thread until the acknowledgement arrives or the request fails. Its
     * generic result is taken here as a ReadPropertyAck.
     */
    override suspend fun invoke(scope: CoroutineScope): ReadPropertyAck = serviceFuture.get()
}
