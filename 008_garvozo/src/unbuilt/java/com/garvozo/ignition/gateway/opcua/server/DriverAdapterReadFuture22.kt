/*
 * Turns a batch of ReadValueId entries into one asynchronous readOtherAttribute call, using the
 * adapter, context and timestamps held by the wrapped closure, so GroupMapCollate can map batches
 * to DataValue lists.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.gateway.util.GroupMapCollate
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import java.util.concurrent.CompletableFuture

internal class DriverAdapterReadFuture22<T, R>(
    private val readFuture: DriverAdapterReadFutureClosure2<T, R>
) : GroupMapCollate.Mapper<ReadValueId, DataValue> {
    override fun map(it: List<ReadValueId>): CompletableFuture<List<DataValue>> {
        // The closure's properties are read on each map call, not captured when this mapper is
        // built.
        with(readFuture) {
            return adapter.readOtherAttribute(context, timestamps, it)
        }
    }
}
