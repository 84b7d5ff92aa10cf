/*
 * A suspendable task that cancels the space's supervisor job and suspends until that job and its
 * children complete.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin

internal class ModelAddressSpaceSupervisorCancellation(
    val space: ModelAddressSpace,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        space.supervisor.cancelAndJoin()
    }
}
