/*
 * Suspendable task that cancels the report manager's retry job and suspends until that job
 * finishes.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin

internal class RetryJobCancellation(private val manager: ReportManager) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) =
        manager.retryJob.cancelAndJoin()
}
