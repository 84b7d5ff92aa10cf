package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.ServiceFuture
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyAck
import kotlinx.coroutines.CoroutineScope

/**
 * Waits on a BACnet4j [ServiceFuture] for the [ReadPropertyAck] answering a
 * [com.serotonin.bacnet4j.service.confirmed.ReadPropertyRequest] sent while reading the system status.
 */
class SystemStatusReadPropertyAckWaitTask(
    private val serviceFuture: ServiceFuture
) : suspend (CoroutineScope) -> ReadPropertyAck {
    /**
     * get() holds the calling thread until the reply arrives or the request fails. Failures
     * propagate from get() to whoever reads the system status.
     */
    override suspend fun invoke(scope: CoroutineScope): ReadPropertyAck = serviceFuture.get()
}
