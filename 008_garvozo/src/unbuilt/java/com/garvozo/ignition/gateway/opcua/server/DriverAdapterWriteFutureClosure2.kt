/*
 * Builds, for one attribute id, the function that writes a group of write items and yields a
 * future of their status codes.
 */
package com.garvozo.ignition.gateway.opcua.server

import java.util.concurrent.CompletableFuture

import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

internal class DriverAdapterWriteFutureClosure2(internal val adapter: DriverAdapter)
    : (UInteger) -> (List<WriteValue>) -> CompletableFuture<List<StatusCode>> {

    /**
     * Only the Value attribute id goes to writeValueAttributes. Every other id, a DisplayName
     * write for example, falls through to writeOtherAttributes.
     */
    override fun invoke(attributeId: UInteger): (List<WriteValue>) -> CompletableFuture<List<StatusCode>> =
            { values: List<WriteValue> ->
                if (attributeId == AttributeId.Value.uid()) adapter.writeValueAttributes(values)
                else adapter.writeOtherAttributes(values)
            }
}
