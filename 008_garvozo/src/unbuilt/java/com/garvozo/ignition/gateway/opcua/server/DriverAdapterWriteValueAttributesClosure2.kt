/*
 * Builds a curried write handler: given a node's access levels, it returns a function that writes
 * a batch of WriteValues through the adapter's driver and completes with one StatusCode per value,
 * in input order.
 */
package com.garvozo.ignition.gateway.opcua.server

import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future

import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class DriverAdapterWriteValueAttributesClosure2(private val adapter: DriverAdapter) :
    (Set<AccessLevel>) -> (List<WriteValue>) -> CompletableFuture<List<StatusCode>> {
    override fun invoke(accessLevels: Set<AccessLevel>): (List<WriteValue>) -> CompletableFuture<List<StatusCode>> =
        { values ->
            if (AccessLevel.CurrentWrite in accessLevels) {
                // If parseNda() returns null for any node ID, the !! throws inside this future, so
                // the whole batch fails exceptionally.
                GlobalScope.future {
                    // The driver receives the full batch in one writeItems call. Each deferred is
                    // then awaited in order, so results match the input order.
                    values.map { value ->
                        DriverAdapter.DeferredWriteItem(value.nodeId.parseNda()!!, value.value.value)
                    }
                        .also { adapter.driver.writeItems(it) }
                        .map { it.deferred.await() }
                }
            } else {
                // Without CurrentWrite access every write is rejected as not writable.
                CompletableFuture.completedFuture(List(values.size) { StatusCode(StatusCodes.Bad_NotWritable) })
            }
        }
}
