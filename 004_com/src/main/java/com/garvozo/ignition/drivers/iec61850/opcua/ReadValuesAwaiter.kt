/*
 * A suspendable task that waits for a deferred list of read values and returns it. If that
 * deferred failed, await rethrows its exception.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue

internal class ReadValuesAwaiter(
    val values: Deferred<List<DataValue>>,
) : suspend (CoroutineScope) -> List<DataValue> {

    override suspend fun invoke(scope: CoroutineScope): List<DataValue> = values.await()
}
