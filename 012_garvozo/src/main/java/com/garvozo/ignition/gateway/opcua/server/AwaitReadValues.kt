/*
 * Wraps a deferred list of data values as a suspending function of a coroutine scope; invoking it
 * simply awaits the deferred and ignores the scope.
 */
package com.garvozo.ignition.gateway.opcua.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue

internal class AwaitReadValues(
    private val values: Deferred<List<DataValue>>
) : suspend (CoroutineScope) -> List<DataValue> {
    override suspend fun invoke(p1: CoroutineScope): List<DataValue> {
        return values.await()
    }
}
