/*
 * Suspending function that cancels the address space's supervisor job and waits for it.
 */
package com.garvozo.ignition.gateway.opcua.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin

internal class CancelDriverSupervisorAndJoin(val space: LegacyDriverAdapter<*>.DriverAddressSpace) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        with(space) {
            // cancelAndJoin returns only after the supervisor has fully completed, not merely once
            // cancellation is requested.
            supervisor.cancelAndJoin()
        }
    }
}
