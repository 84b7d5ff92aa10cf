package com.garvozo.ignition.gateway.opcua.drivers.requests

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Starts one request of RequestExecutor.execute(requests) as a child of the caller's scope.
 */
internal class RequestJobLauncher(
    private val executor: RequestExecutor,
    private val request: Request,
) : suspend (CoroutineScope) -> Job {

    /**
     * As a child job, it is cancelled when the scope is cancelled, and its failure fails the
     * scope.
     */
    override suspend fun invoke(scope: CoroutineScope): Job =
        scope.launch { executor.execute(request) }
}
