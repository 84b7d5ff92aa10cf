/*
 * Wraps pending write status codes as a suspending function; invoking it suspends until the
 * Deferred completes and returns its list, ignoring the given scope.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

internal class WriteResultsAwaiter(
    private val results: Deferred<List<StatusCode>>,
) : suspend (CoroutineScope) -> List<StatusCode> {

    override suspend fun invoke(scope: CoroutineScope): List<StatusCode> = results.await()
}
