/*
 * Adapts a Deferred list of write status codes into a suspending function of a CoroutineScope.
 */
package com.garvozo.ignition.gateway.opcua.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

internal class AwaitWriteResults(val results: Deferred<List<StatusCode>>) :
    suspend (CoroutineScope) -> List<StatusCode> {
    /**
     * await() suspends until results completes and rethrows its failure; the scope argument is
     * ignored.
     */
    override suspend operator fun invoke(p1: CoroutineScope): List<StatusCode> = results.await()
}
