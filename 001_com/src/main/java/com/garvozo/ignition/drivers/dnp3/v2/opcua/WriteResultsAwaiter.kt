/*
 * Suspends the caller until the deferred batch of write statuses completes and returns that list,
 * rethrowing any exception the deferred failed with.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

internal class WriteResultsAwaiter(
    private val results: Deferred<List<StatusCode>>,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<StatusCode> = results.await()
}
