/*
 * Cancels the address space's supervisor job and suspends until it has completed; the scope
 * argument is unused.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin

internal class DynamicAddressSpaceSupervisorCancellation2(
    private val space: DynamicAddressSpace,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        space.supervisor.cancelAndJoin()
    }
}
