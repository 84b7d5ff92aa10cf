package com.garvozo.ignition.gateway.opcua.server.simulators

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin

/**
 * Stops the device's samplers: cancels its supervisor job and waits until they have ended.
 */
internal class StopSamplersAction(private val device: AbstractSimulatorDevice) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // cancelAndJoin returns only after every sampler has completed, so no sampler is still
        // running afterwards.
        device.supervisor.cancelAndJoin()
    }
}
