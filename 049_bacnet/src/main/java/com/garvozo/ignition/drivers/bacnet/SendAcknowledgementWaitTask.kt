package com.garvozo.ignition.drivers.bacnet

import com.serotonin.bacnet4j.ServiceFuture
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService
import kotlinx.coroutines.CoroutineScope

// Waits on the service future for the result of a send.
class SendAcknowledgementWaitTask(
        private val serviceFuture: ServiceFuture
) : suspend (CoroutineScope) -> AcknowledgementService {

    /**
     * Blocks the calling thread until the service future completes, so it should not run on a
     * dispatcher that must stay free.
     */
    override suspend fun invoke(scope: CoroutineScope): AcknowledgementService {
        // The result is taken as an AcknowledgementService; a request that fails throws from get
        // instead of returning a value.
        return serviceFuture.get<AcknowledgementService>()
    }
}
