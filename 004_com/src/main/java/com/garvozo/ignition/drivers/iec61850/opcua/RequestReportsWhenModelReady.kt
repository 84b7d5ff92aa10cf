package com.garvozo.ignition.drivers.iec61850.opcua

import com.garvozo.ignition.drivers.iec61850.ktx.awaitModelReady
import kotlinx.coroutines.CoroutineScope

/**
 * Once the client's model is ready, passes each current report interest to the listener's
 * doGIOrMoveToRetry.
 */
internal class RequestReportsWhenModelReady(
    private val manager: ReportManager,
    private val listener: ReportManager.ConnectionStatusListener
) : suspend (CoroutineScope) -> Unit {

    /**
     * elementSet lists each interest once, however often it was added, so each is handled one time
     * per run.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Wait until the client's model is ready before requesting reports.
        manager.device.client.Model().awaitModelReady()

        // TODO: How do we prevent this from workin on stale copies of reportInterests?
        synchronized(manager) {
            // The interests are copied while holding the manager lock, so the loop walks a fixed
            // snapshot even if the set changes meanwhile.
            HashSet(manager.reportInterests.elementSet()).forEach(listener::doGIOrMoveToRetry)
        }
    }
}
