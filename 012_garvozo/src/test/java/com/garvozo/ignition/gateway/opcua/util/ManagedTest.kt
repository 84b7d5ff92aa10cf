package com.garvozo.ignition.gateway.opcua.util

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ManagedTest {

    @Test
    fun cancelledCallerLeavesTheRunningInitializerToPublishItsValue() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val started = CompletableDeferred<Unit>()
        val release = CompletableDeferred<Unit>()
        val created = AtomicInteger()
        val managed = Managed(scope, {
            started.complete(Unit)
            release.await()
            created.incrementAndGet()
        })

        val caller = launch(Dispatchers.Default) { managed.get() }
        started.await()
        caller.cancelAndJoin()
        release.complete(Unit)

        // The value the first initializer made is the one handed out; no second one is created.
        assertEquals(1, withTimeout(5_000) { managed.get() })
        assertEquals(1, created.get())
        scope.cancel()
    }
}
