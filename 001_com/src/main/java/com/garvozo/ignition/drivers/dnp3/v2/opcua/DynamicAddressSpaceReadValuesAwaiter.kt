/*
 * Wraps an already created Deferred list of read values as a suspending function that waits for
 * that list.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue

internal class DynamicAddressSpaceReadValuesAwaiter(
    private val values: Deferred<List<DataValue>>,
) : suspend (CoroutineScope) -> List<DataValue> {
    /**
     * The scope is unused; await suspends until completion and rethrows the Deferred's failure.
     */
    override suspend fun invoke(scope: CoroutineScope): List<DataValue> = values.await()
}
