package com.garvozo.ignition.designer.tags.tree.node.staging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Coroutine body that cancels the given UDT watch job.
 */
internal class CancelUdtWatchTask(
    private val udtJob: Job,
) : suspend (CoroutineScope) -> Unit {
    /**
     * cancel only requests cancellation; this returns without waiting for the job to complete.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope parameter is unused; only the given job is cancelled, and cancelling an
        // already finished or cancelled job has no effect.
        udtJob.cancel()
    }
}
