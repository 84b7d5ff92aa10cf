package com.garvozo.ignition.gateway.opcua.drivers.requests

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

class RequestExecutorTest {

    @Test
    fun executeRunsTheRequestsOfABatchConcurrently() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val executor = RequestExecutor(scope, 2)
        executor.startup()
        val secondStarted = CompletableDeferred<Unit>()
        val first = object : Request {
            override val priority = Request.Priority.REGULAR
            override suspend fun execute(context: Request.ExecutionContext) = secondStarted.await()
        }
        val second = object : Request {
            override val priority = Request.Priority.REGULAR
            override suspend fun execute(context: Request.ExecutionContext) { secondStarted.complete(Unit) }
        }

        // The first request ends only once the second has started, so a batch run one by one never ends.
        withTimeout(5_000) { executor.execute(listOf(first, second)) }
        executor.shutdown()
        scope.cancel()
    }
}
