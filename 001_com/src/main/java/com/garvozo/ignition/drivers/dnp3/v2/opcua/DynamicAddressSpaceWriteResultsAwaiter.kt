/*
 * Wraps an already created Deferred list of write status codes as a suspending function that waits
 * for that list.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

internal class DynamicAddressSpaceWriteResultsAwaiter(
    private val results: Deferred<List<StatusCode>>,
) : suspend (CoroutineScope) -> List<StatusCode> {
    /**
     * The scope is unused; await suspends until completion and rethrows the Deferred's failure.
     */
    override suspend fun invoke(scope: CoroutineScope): List<StatusCode> = results.await()
}
