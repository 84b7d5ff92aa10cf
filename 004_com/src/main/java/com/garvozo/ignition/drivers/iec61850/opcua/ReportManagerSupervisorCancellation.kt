/*
 * Suspendable task that cancels the report manager's supervisor job and suspends until it has
 * completed.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin

internal class ReportManagerSupervisorCancellation(private val manager: ReportManager) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) =
        manager.supervisor.cancelAndJoin()
}
