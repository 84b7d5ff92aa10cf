/*
 * Suspend function object that cancels the address space's supervisor job and waits for it to end.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin

internal class EventAddressSpaceSupervisorCancellation(
    private val addressSpace: EventAddressSpace,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the job and its children have finished.
        addressSpace.supervisor.cancelAndJoin()
    }
}
